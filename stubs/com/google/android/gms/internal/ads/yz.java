// Stand-in for the AdMob internal logger (the ad service is not rebuilt here).
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class yz {
    /** Logs an error with its cause. */
    public static void c(String message, Throwable cause) {
        Log.e("Ads", message, cause);
    }
}
