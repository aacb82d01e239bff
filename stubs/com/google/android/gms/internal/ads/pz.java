// Stand-in for the AdMob internal class marker annotation (the ad service is not rebuilt here).
package com.google.android.gms.internal.ads;

public @interface pz {
}
