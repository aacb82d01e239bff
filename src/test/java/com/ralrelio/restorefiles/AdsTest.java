/*
 * Robolectric tests of the ad plumbing. The first starts MainActivity and reads the InterShowed
 * preference to check that the interstitial loaded at start is shown once. It can be shown again
 * only after the main looper has run its close and reload. The others drive VideoController with a
 * recording controller: callbacks given before or after the controller must reach it, and a
 * throwing controller must be logged while the callbacks are kept for the next one.
 */
package com.ralrelio.restorefiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.internal.ads.ay;
import com.google.android.gms.internal.ads.q;
import com.ralrelio.restorefiles.ads.AdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void newProcess() throws Exception {
        // Clears the AdManager singleton, so getInstance builds a new one for this test's
        // application instead of reusing one from an earlier test.
        Host.newProcess();
    }

    @Test
    public void interstitialLoadedAtStartShowsOnceAndReloadsAfterClose() {
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AdManager ads = AdManager.getInstance(RuntimeEnvironment.getApplication());
        // The default of true makes this pass only if start actually stored false.
        assertFalse(prefs.getBoolean("InterShowed", true));

        assertTrue(ads.showInterstitial());
        assertTrue(prefs.getBoolean("InterShowed", false));
        prefs.edit().putBoolean("InterShowed", false).commit();
        // The flag is cleared first, so this refusal can only come from no ad being ready. The
        // next check shows that a refused show leaves the flag alone.
        assertFalse(ads.showInterstitial());
        assertFalse(prefs.getBoolean("InterShowed", false));

        shadowOf(Looper.getMainLooper()).idle(); // closed, and a new one loaded
        assertTrue(ads.showInterstitial());
    }

    /** A video controller as the ad service hands it in, keeping what it is given. */
    private static class Controller implements q {
        final List<ay> given = new ArrayList<>();
        /**
         * When set, a(ay) throws before recording anything, and VideoController must log this and
         * carry on.
         */
        boolean fail;

        @Override
        public void a(ay callbacks) throws RemoteException {
            if (fail) throw new RemoteException("gone");
            given.add(callbacks);
        }
    }

    private static class Callbacks extends VideoController.VideoLifecycleCallbacks {
        int started;

        @Override
        public void a() {
            started++;
        }
    }

    @Test
    public void videoCallbacksReachControllerBeforeOrAfterItIsSet() {
        VideoController video = new VideoController();
        Callbacks early = new Callbacks();
        video.setVideoLifecycleCallbacks(early);
        Controller controller = new Controller();
        video.a(controller);
        assertSame(controller, video.a());
        // Index 0 is the wrapper passed when a(controller) applied the callbacks set earlier; the
        // assertion requires that calling it reaches them.
        controller.given.get(0).a();
        assertEquals(1, early.started);

        Callbacks late = new Callbacks();
        video.setVideoLifecycleCallbacks(late);
        // Index 1 comes from the second setVideoLifecycleCallbacks, which found the controller
        // present and passed a new wrapper at once.
        controller.given.get(1).a();
        assertEquals(1, late.started);
    }

    @Test
    public void videoControllerFailureIsLoggedAndCallbacksKept() {
        VideoController video = new VideoController();
        Controller failing = new Controller();
        failing.fail = true;
        // No callbacks are stored yet, so setting the failing controller makes no call. The
        // failure comes in the next call, whose message must be the latest log entry.
        video.a(failing);
        Callbacks callbacks = new Callbacks();
        video.setVideoLifecycleCallbacks(callbacks);
        assertEquals("Unable to call setVideoLifecycleCallbacks on video controller.", ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).msg);

        Controller working = new Controller();
        // The callbacks kept through the failure are applied when the working controller arrives,
        // so its first wrapper reaches them.
        video.a(working);
        working.given.get(0).a();
        assertEquals(1, callbacks.started);

        NullPointerException refused = assertThrows(NullPointerException.class, () -> video.setVideoLifecycleCallbacks(null));
        assertEquals("VideoLifecycleCallbacks may not be null.", refused.getMessage());
    }
}
