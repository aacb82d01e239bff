/*
 * Links one controller of type q with one set of lifecycle callbacks, whichever of the two arrives
 * second. setVideoLifecycleCallbacks stores the callbacks and, if a controller is present, passes
 * them to it wrapped in a new ay. a(q) stores the controller and repeats that call. Every such
 * call makes a fresh wrapper, so a controller given callbacks twice receives two wrappers, as the
 * tests check.
 */
package com.google.android.gms.ads;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.ay;
import com.google.android.gms.internal.ads.pz;
import com.google.android.gms.internal.ads.q;
import com.google.android.gms.internal.ads.yz;

import javax.annotation.concurrent.GuardedBy;

/**
 * The lock guards both the controller and the callbacks.
 */
@pz
public final class VideoController {
    private final Object lock = new Object();
    @GuardedBy("lock")
    private q videoController;
    @GuardedBy("lock")
    private VideoLifecycleCallbacks videoLifecycleCallbacks;

    /**
     * No-op base: subclasses override only the callbacks they need.
     */
    public static class VideoLifecycleCallbacks {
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
        synchronized (this.lock) {
            // Reading under the lock makes a controller set by a(q) on another thread visible
            // here.
            controller = this.videoController;
        }
        return controller;
    }

    /**
     * The callbacks are stored even while the controller is null, so a later a(q) applies them. A
     * RemoteException is logged and swallowed, and the callbacks stay stored.
     */
    public final void setVideoLifecycleCallbacks(VideoLifecycleCallbacks videoLifecycleCallbacks) {
        // Null is rejected before the lock is taken, so the stored callbacks stay as they were.
        Preconditions.checkNotNull(videoLifecycleCallbacks, "VideoLifecycleCallbacks may not be null.");
        synchronized (this.lock) {
            this.videoLifecycleCallbacks = videoLifecycleCallbacks;
            if (this.videoController == null) {
                return;
            }
            try {
                // The call is made while holding the lock, so a() and a(q) on other threads wait
                // until it returns.
                this.videoController.a(new ay(videoLifecycleCallbacks));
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
        synchronized (this.lock) {
            this.videoController = videoController;
            // Stored callbacks are never null once set, since setVideoLifecycleCallbacks rejects
            // null, so this check only skips the case where none were ever given.
            if (this.videoLifecycleCallbacks != null) {
                setVideoLifecycleCallbacks(this.videoLifecycleCallbacks);
            }
        }
    }
}
