/*
 * reset sets two static instance fields to null by reflection: PlayQueueManager's and
 * LocalBroadcastManager's. It must run before test code touches either one. clear throws when the
 * field does not exist, which fails the test.
 */
package com.brisarix.zcast;

import android.support.v4.content.LocalBroadcastManager;

import com.brisarix.zcast.playback.PlayQueueManager;

import java.lang.reflect.Field;

/**
 * Process-wide singletons outlive a Robolectric test; clearing them starts the next test as a new
 * process would.
 */
public final class Singletons {

    public static void reset() throws Exception {
        clear(PlayQueueManager.class, "sPlayQueueManager");
        clear(LocalBroadcastManager.class, "mInstance");
    }

    public static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible allows writing a non-public field; a null target works only for static
        // fields.
        field.setAccessible(true);
        field.set(null, null);
    }
}
