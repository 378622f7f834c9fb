/*
 * until runs the main looper every 20 ms until the condition holds, and fails after 15 seconds.
 * forAsyncTasks uses it with a marker task queued behind all work on AsyncTask's serial executor.
 */
package com.brisarix.zcast;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the main looper until a condition holds, for work that finishes on background threads.
 */
public final class Wait {

    /**
     * Notification and widget tasks wait on Glide, which answers through the main looper: a task
     * left waiting when a test ends would block the shared AsyncTask thread for later tests.
     */
    public static void forAsyncTasks() {
        AtomicBoolean drained = new AtomicBoolean();
        // The serial executor runs tasks one at a time in order, so the marker runs only after
        // every earlier task. Idling the looper in between delivers the main-looper answers those
        // tasks wait for.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        until(drained::get);
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idles before each check, so work posted from background threads runs first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The short sleep gives background threads time to post before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
