/*
 * Helpers shared by the Robolectric tests. newProcess resets app-wide state. until, serialTasks
 * and idleFor keep running the paused main looper while background threads work, so results those
 * threads post back are handled before a test checks them.
 */
package com.ralrelio.restorefiles;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralrelio.restorefiles.ads.AdManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The host's side of the tests: the app's process starting anew, and the main looper run while its background tasks work. */
final class Host {
    /** Forgets the process-wide AdManager, as a new process would, and leaves the backend unset, so that its requests fail at once. */
    static void newProcess() throws Exception {
        Field instance = AdManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("server_url", "").commit();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times with a 10 ms sleep each, about ten seconds plus looper time,
        // then fails with "timed out".
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
        // One more pass runs whatever was posted in the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the tasks queued so far on AsyncTask's serial executor and runs their results. */
    static void serialTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs one task at a time in order, so this countdown runs only after
        // every earlier task has finished its background work and posted its result; until then
        // runs those results.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        until(() -> done.getCount() == 0);
    }

    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() >= end);
    }
}
