// Stand-in (not the library): an OAuth scope named in the Google sign-in options.
package com.google.android.gms.common.api;

/**
 * Has no equals here, so two scopes with one URI are unequal, unlike the library.
 */
public final class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }
}
