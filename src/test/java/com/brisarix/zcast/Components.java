/*
 * Tests build activities and services through these helpers, which record each controller in
 * static lists. destroyAll, run after each test, empties those lists: it closes the activities,
 * destroys the services, then waits for queued AsyncTask work. Because the lists are static, a
 * test that skips destroyAll leaves its components to the next test.
 */
package com.brisarix.zcast;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;

import com.brisarix.zcast.services.AudioPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The activities and services that a test builds, torn down when it ends so that nothing of one
 * test runs into the next: activities are destroyed, services too, and the player service's
 * playback and queue threads finish their messages and end.
 */
public final class Components {

    private static final List<ActivityController<?>> sActivities = new ArrayList<>();
    private static final List<ServiceController<?>> sServices = new ArrayList<>();

    public static <T extends Activity> ActivityController<T> activity(Class<T> type) {
        return activity(type, null);
    }

    public static <T extends Activity> ActivityController<T> activity(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent);
        sActivities.add(activity);
        return activity;
    }

    /** Creates a built service; destroy() or destroyAll() ends it. */
    public static <T extends Service> ServiceController<T> create(ServiceController<T> service) {
        // The controller is recorded before create() runs, so a failing onCreate still leaves it
        // for teardown.
        sServices.add(service);
        return service.create();
    }

    /** Destroys a service that create() started, once. */
    public static void destroy(ServiceController<?> service) {
        // remove returns false for a service that was never registered or is already destroyed, so
        // a second call does nothing.
        if (!sServices.remove(service)) {
            return;
        }
        if (!(service.get() instanceof AudioPlayerService)) {
            service.destroy();
            return;
        }
        AudioPlayerService player = (AudioPlayerService) service.get();
        // Commands already posted run while the service is alive; then its threads end.
        shadowOf(player.getPlaybackHandler().getLooper()).idle();
        shadowOf(player.getQueueCacheHandler().getLooper()).idle();
        // The threads are ended only after destroy, so anything onDestroy posts to them still runs
        // under quitSafely.
        service.destroy();
        end(player.getPlaybackHandler());
        end(player.getQueueCacheHandler());
    }

    /** Destroys the test's activities, newest first, then its services. */
    public static void destroyAll() {
        // Works on a copy and clears the list first, so a failure while closing leaves no stale
        // entries for the next test.
        List<ActivityController<?>> activities = new ArrayList<>(sActivities);
        sActivities.clear();
        // Newest first, for example home before splash, so each activity closes before the one
        // that started it.
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).close();
        }
        // Iterates over a copy because destroy removes entries from sServices.
        for (ServiceController<?> service : new ArrayList<>(sServices)) {
            destroy(service);
        }
        Wait.forAsyncTasks();
    }

    private static void end(HandlerThread thread) {
        // quitSafely lets messages that are already due finish; join waits until the thread has
        // exited, so no playback work overlaps the next test.
        thread.quitSafely();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }
}
