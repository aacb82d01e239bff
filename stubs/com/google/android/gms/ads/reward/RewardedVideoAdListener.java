// Stand-in for the AdMob rewarded video listener (the ad service is not rebuilt here).
package com.google.android.gms.ads.reward;

/**
 * Lacks AdMob's callbacks.
 */
public interface RewardedVideoAdListener {
}
