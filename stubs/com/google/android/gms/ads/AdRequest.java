// Stand-in for the AdMob ad request (the ad service is not rebuilt here): with no network to ask,
// nothing reads what it carries.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    /** The form in which the request is handed to the ad service. */
    public AdRequest a() {
        return this;
    }

    public static final class Builder {
        /**
         * Extras are dropped, unlike AdMob, which sends them with the request.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
