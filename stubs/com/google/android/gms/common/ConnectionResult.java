// Stand-in (not the library): the status code the Google Play services availability check answers with.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
