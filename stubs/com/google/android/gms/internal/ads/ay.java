// Stand-in for the AdMob internal wrapper that carries video lifecycle callbacks to the video
// controller (the ad service is not rebuilt here).
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.k;

public final class ay {
    private final k.a callbacks;

    public ay(k.a callbacks) {
        this.callbacks = callbacks;
    }

    /** The video started. */
    public void a() {
        callbacks.a();
    }
}
