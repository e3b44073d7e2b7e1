// Stand-in (not the library): the Google sign-in client, with only the members the app calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * No sign-in screen answers this intent here: whoever runs the app hands the result back to the
     * caller's onActivityResult (a test through Robolectric's ShadowActivity.receiveResult), and
     * GoogleSignIn.getSignedInAccountFromIntent then signs the local account in.
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /** Signs the local account in without any screen. */
    public Task<GoogleSignInAccount> silentSignIn() {
        // Always succeeds at once, even with no earlier sign-in, whereas the library's task fails
        // when the user must sign in.
        return Tasks.forResult(GoogleSignIn.signIn(options));
    }
}
