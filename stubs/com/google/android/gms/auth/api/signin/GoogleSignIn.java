// Stand-in (not the library) for Google sign-in (Google Play services, which no registry here serves): with only
// the members the app calls, it signs in one local account, in this process, so that the code after sign-in runs.
// It is not a sign-in service: no password, no network, no consent screen.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String LOCAL_ACCOUNT = "local@localhost";

    private static GoogleSignInOptions lastOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;
    private static GoogleSignInAccount lastAccount;
    private static int authCodeCount;

    private GoogleSignIn() {
    }

    public static synchronized GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        lastOptions = options;
        return new GoogleSignInClient(options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Ignores the context and gives only an account signed in during this process; the library
        // restores one stored on the device.
        return lastAccount;
    }

    /** The answer of the sign-in screen: the local account, signed in with the last client's options. */
    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) return Tasks.forException(new Exception("sign-in returned no result"));
        // Ignores what the intent holds and signs in anew with the last client's options, while
        // the library reads the account from the intent.
        return Tasks.forResult(signIn(lastOptions));
    }

    static synchronized GoogleSignInAccount signIn(GoogleSignInOptions options) {
        String name = options.accountName != null ? options.accountName : LOCAL_ACCOUNT;
        // A server auth code is single-use, so each sign-in that asks for one gets a new one.
        String authCode = options.serverClientId != null ? "local-auth-code-" + (++authCodeCount) : null;
        lastAccount = new GoogleSignInAccount(name, options.email, authCode);
        return lastAccount;
    }
}
