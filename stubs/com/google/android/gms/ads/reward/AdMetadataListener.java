// Stand-in for the AdMob ad metadata listener (the ad service is not rebuilt here).
package com.google.android.gms.ads.reward;

public interface AdMetadataListener {
}
