// Stand-in for the AdMob internal video controller (the ad service is not rebuilt here): the ad
// service hands one to com.google.android.gms.ads.VideoController.
package com.google.android.gms.internal.ads;

import android.os.RemoteException;

public interface q {
    /** Sets the video lifecycle callbacks. */
    void a(ay callbacks) throws RemoteException;
}
