// Stand-in for the AdMob internal interstitial (the ad service is not rebuilt here): with no network
// to ask, a load reports loaded on the main thread, and showing it reports closed.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public final class ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded;

    public ad(Context context) {
    }

    public void a(AdListener listener) {
        this.listener = listener;
    }

    // The listeners, the ad unit and the display settings below mean nothing without the service.
    public void a(dle clickListener) {
    }

    public void a(com.google.android.gms.ads.reward.AdMetadataListener listener) {
    }

    public void a(com.google.android.gms.ads.reward.RewardedVideoAdListener listener) {
    }

    public void a(String adUnitId) {
    }

    public void a(boolean immersiveModeEnabled) {
    }

    public void b(boolean show) {
    }

    /** Loads the interstitial. */
    public void a(AdRequest request) {
        // Always reports loaded and never failure, unlike a real interstitial, which fetches over
        // the network and may fail.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    /** Whether the interstitial is loaded. */
    public boolean a() {
        return loaded;
    }

    /** Shows the loaded interstitial; the user closes it. */
    public void c() {
        if (!loaded) return;
        loaded = false;
        // Reports closed at once without displaying anything.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdClosed();
            }
        });
    }

    /** The ad's extras. */
    public Bundle b() {
        return new Bundle();
    }
}
