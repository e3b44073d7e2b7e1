// Stand-in (not the library): hands out the OAuth access token that DriveBackupManager sends to the Drive REST API.
// The token is local: only the Drive replacement server (com.belrafen.jarofawesome.stubs.DriveServer) accepts it.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws IOException {
        // Builds the token from the account name with no network call, unlike the library, which
        // fetches one from Google.
        return "local-token-" + account.name;
    }
}
