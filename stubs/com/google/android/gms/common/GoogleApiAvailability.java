// Stand-in (not the library): the Google Play services availability check. The sign-in stand-in is always present,
// so the check answers SUCCESS and there is no error to resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always answers SUCCESS whatever the device, unlike the library, which checks the
        // installed Play services.
        return ConnectionResult.SUCCESS;
    }

    /** As in the library, null when the error has no resolution dialog (the stand-in reports no errors). */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
