// Stand-in (not the library): a signed-in Google account, with only the members the app calls. The sign-in
// stand-in (GoogleSignIn) makes it for a local account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

    private final String accountName;
    private final boolean emailRequested;
    private final String serverAuthCode;

    GoogleSignInAccount(String accountName, boolean emailRequested, String serverAuthCode) {
        this.accountName = accountName;
        this.emailRequested = emailRequested;
        this.serverAuthCode = serverAuthCode;
    }

    /** Null unless the options asked for the email, as in the library. */
    public String getEmail() {
        return emailRequested ? accountName : null;
    }

    /** Null unless the options asked for a server auth code, as in the library. */
    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public Account getAccount() {
        return new Account(accountName, "com.google");
    }
}
