// Stand-in for the AdMob internal ad click listener type (the ad service is not rebuilt here).
package com.google.android.gms.internal.ads;

public interface dle {
}
