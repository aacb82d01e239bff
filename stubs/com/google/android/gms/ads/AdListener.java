// Stand-in for the AdMob ad listener (the ad service is not rebuilt here).
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Loaded. */
    public void a() {
    }

    /** Failed to load, with its error code. */
    public void a(int errorCode) {
    }

    /** Closed. */
    public void b() {
    }
}
