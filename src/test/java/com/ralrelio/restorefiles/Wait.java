package com.ralrelio.restorefiles;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's background tasks (AsyncTask, Glide) work on their own threads. */
final class Wait {
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the tasks queued so far on AsyncTask's serial executor and runs their results. */
    static void serialTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        until(() -> done.getCount() == 0);
    }

    static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() >= end);
    }
}
