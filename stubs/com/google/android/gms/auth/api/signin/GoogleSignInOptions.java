// Stand-in (not the library): the Google sign-in options, with only the members the app calls.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {

    /**
     * Starts with no scopes here, while the library's default asks for the user's ID and basic
     * profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(false, null, null, new ArrayList<Scope>());

    final boolean email;
    final String serverClientId;
    final String accountName;
    final List<Scope> scopes;

    private GoogleSignInOptions(boolean email, String serverClientId, String accountName, List<Scope> scopes) {
        this.email = email;
        this.serverClientId = serverClientId;
        this.accountName = accountName;
        this.scopes = scopes;
    }

    public static final class Builder {

        private boolean email;
        private String serverClientId;
        private String accountName;
        private final List<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
            serverClientId = options.serverClientId;
            accountName = options.accountName;
            scopes = new ArrayList<>(options.scopes);
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            // Duplicate scopes stay in this list, where the library's builder keeps a set.
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, serverClientId, accountName, scopes);
        }
    }
}
