// Stand-in for the AdMob mediation adapter (the ad service is not rebuilt here): only its class is named.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
