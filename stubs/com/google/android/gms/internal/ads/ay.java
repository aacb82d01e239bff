// Stand-in for the AdMob internal wrapper that carries video lifecycle callbacks to the video
// controller (the ad service is not rebuilt here).
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.VideoController;

public final class ay {
    private final VideoController.VideoLifecycleCallbacks callbacks;

    public ay(VideoController.VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** The video started. */
    public void a() {
        callbacks.a();
    }
}
