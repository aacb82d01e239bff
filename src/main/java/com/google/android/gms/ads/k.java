package com.google.android.gms.ads;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.ay;
import com.google.android.gms.internal.ads.pz;
import com.google.android.gms.internal.ads.q;
import com.google.android.gms.internal.ads.yz;

import javax.annotation.concurrent.GuardedBy;

/**
 * Lock object a guards both the controller b and the callbacks c.
 */
@pz
public final class k {
    private final Object a = new Object();
    @GuardedBy("lock")
    private q b;
    @GuardedBy("lock")
    private a c;

    /**
     * No-op base: subclasses override only the callbacks they need.
     */
    public static class a {
        public void a() {
        }

        public void a(boolean isMuted) {
        }

        public void b() {
        }

        public void c() {
        }

        public void d() {
        }
    }

    /**
     * May return null until a(q) has been called.
     */
    public final q a() {
        q controller;
        synchronized (this.a) {
            controller = this.b;
        }
        return controller;
    }

    /**
     * The callbacks are stored even while b is null, so a later a(q) applies them. A
     * RemoteException is logged and swallowed, and the callbacks stay stored.
     */
    public final void a(a videoLifecycleCallbacks) {
        Preconditions.checkNotNull(videoLifecycleCallbacks, "VideoLifecycleCallbacks may not be null.");
        synchronized (this.a) {
            this.c = videoLifecycleCallbacks;
            if (this.b == null) {
                return;
            }
            try {
                this.b.a(new ay(videoLifecycleCallbacks));
            } catch (RemoteException e) {
                yz.c("Unable to call setVideoLifecycleCallbacks on video controller.", e);
            }
        }
    }

    /**
     * Re-applies stored callbacks to the new controller. The nested call enters the same monitor,
     * which is allowed because Java monitors are reentrant. Passing null returns early there.
     */
    public final void a(q videoController) {
        synchronized (this.a) {
            this.b = videoController;
            if (this.c != null) {
                a(this.c);
            }
        }
    }
}
