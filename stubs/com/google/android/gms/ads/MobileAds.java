// Stand-in for the AdMob entry point (the ad service is not rebuilt here): there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    /** Initialises the ads with the app id. */
    public static void a(Context context, String applicationId) {
    }
}
