/*
 * Wraps the Google Mobile Ads SDK behind a lazily created singleton, so MobileAds is initialized
 * once, with the context of the first getInstance call. setup starts an interstitial cycle:
 * loadInterstitial requests an ad and requests a new one each time the shown ad is closed, and
 * showInterstitial displays it only once it has loaded. loadBanner fills a caller's AdView and
 * shows or hides it by the load outcome. Both loaders read the "ads_preference" default
 * preference, where "NON_PERSONALIZED" adds the npa extra and any other or missing value gives a
 * plain request.
 */
package com.ralrelio.restorefiles.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class AdManager {

    /**
     * Null until the first loadInterstitial call and replaced by each later one; showInterstitial
     * reads whichever instance is current.
     */
    private InterstitialAd interstitial;
    /**
     * Kept from the first getInstance call and used only for default shared preference lookups.
     */
    private Context context;
    private static AdManager instance;

    private AdManager(Context context) {
        this.context = context;
        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
    }

    /**
     * Only the first call constructs; later calls return the same instance and ignore their
     * context argument.
     */
    public static AdManager getInstance(Context context) {
        if (instance == null)
            instance = new AdManager(context);

        return instance;
    }

    public void setup(Activity activity) {
        loadInterstitial(activity);
    }

    /**
     * Each call replaces the previous interstitial. Whenever the listener's onAdClosed callback fires,
     * this method runs again, so a new interstitial is requested for the same activity.
     */
    public void loadInterstitial(final Activity activity) {
        Log.v("kml", "request inter");
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest;
        // A missing preference yields "UNKNOWN", so it takes the personalized branch.
        if (PreferenceManager.getDefaultSharedPreferences(context).getString("ads_preference", "UNKNOWN").equals("NON_PERSONALIZED")) {
            Bundle extras = new Bundle();
            // The "npa" extra set to "1" on the AdMob adapter bundle requests non-personalized
            // ads.
            extras.putString("npa", "1");
            Log.v("kml_eu", "npa inter");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
            Log.v("kml_eu", "pa inter");
        }
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadInterstitial(activity);
            }
        });
    }


    public void loadBanner(final AdView banner) {
        AdRequest adRequest;
        if (PreferenceManager.getDefaultSharedPreferences(context).getString("ads_preference", "UNKNOWN").equals("NON_PERSONALIZED")) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            Log.v("kml_eu", "npa");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
            Log.v("kml_eu", "pa");
        }
        banner.loadAd(adRequest);
        banner.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.v("kml_ad", "loaded");
                // The banner becomes visible only once an ad has actually loaded.
                banner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.v("kml_ad", "failed:" + errorCode);
                // GONE rather than INVISIBLE, so a failed banner takes no layout space.
                banner.setVisibility(View.GONE);
            }
        });
    }

    /**
     * @return true if the interstitial was loaded and shown
     */
    public boolean showInterstitial() {
        // False when no interstitial has been created yet or its isLoaded() check fails; only a shown
        // interstitial sets "InterShowed", and nothing here clears it.
        boolean isShown = true;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Log.v("kml", "showww");
        // isLoaded is false while a request is pending or after it failed, so a call made too
        // early returns false.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("InterShowed", true);
            editor.apply();
        } else {
            isShown = false;
        }
        return isShown;
    }

}
