// Stand-in for the AdMob ad request (the ad service is not rebuilt here): it keeps the extras given
// for each mediation adapter.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class AdRequest {
    private final Map<Class<?>, Bundle> networkExtras;

    private AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    /** The form in which the request is handed to the ad service. */
    public AdRequest a() {
        return this;
    }

    public static final class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        /** Adds the extras for a mediation adapter. */
        public Builder a(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest(new HashMap<>(networkExtras));
        }
    }
}
