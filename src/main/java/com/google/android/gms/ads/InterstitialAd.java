/*
 * Exposes the interstitial calls over one object of type ad built from the context. The listener,
 * unit id and immersive setters pass their argument on. loadAd passes on the value of
 * AdRequest.a(). isLoaded, show, b and getAdMetadata pass on the matching calls and return their
 * results. This class keeps nothing else, so it puts no order on setting listeners, loading and
 * showing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.reward.AdMetadataListener;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.ad;
import com.google.android.gms.internal.ads.dle;

/**
 * Every method forwards to the single field, which is created from the context.
 */
public final class InterstitialAd {
    private final ad a;

    public InterstitialAd(Context context) {
        this.a = new ad(context);
        Preconditions.checkNotNull(context, "Context cannot be null");
    }

    /**
     * The listener is always passed on. If it also implements dle, it is passed a second time as
     * dle, and null clears the dle slot as well. A non-null listener that is not a dle leaves the
     * earlier dle value in place.
     */
    public final void setAdListener(AdListener adListener) {
        this.a.a(adListener);
        if (adListener != null && (adListener instanceof dle)) {
            this.a.a((dle) adListener);
        } else if (adListener == null) {
            this.a.a((dle) null);
        }
    }

    public final void loadAd(AdRequest adRequest) {
        // A null request throws NullPointerException here, before anything reaches the field.
        this.a.a(adRequest.a());
    }

    public final void setAdMetadataListener(AdMetadataListener listener) {
        this.a.a(listener);
    }

    public final void setRewardedVideoAdListener(RewardedVideoAdListener rewardedVideoAdListener) {
        this.a.a(rewardedVideoAdListener);
    }

    public final void setAdUnitId(String adUnitId) {
        this.a.a(adUnitId);
    }

    public final void setImmersiveMode(boolean immersiveModeEnabled) {
        this.a.a(immersiveModeEnabled);
    }

    public final boolean isLoaded() {
        return this.a.a();
    }

    public final void show() {
        this.a.c();
    }

    public final void b(boolean show) {
        this.a.b(show);
    }

    public final Bundle getAdMetadata() {
        return this.a.b();
    }
}
