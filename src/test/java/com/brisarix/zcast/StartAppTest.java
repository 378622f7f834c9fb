/*
 * setUp resets singletons, grants storage permissions and wires the service bind. The tests then
 * drive activities through launch, follow and start; these build each activity via Components,
 * idle the main looper and add the screen's visible texts to a buffer. printScreens tears
 * everything down and prints that buffer under the test's name. The tests cover the first-run path
 * through the intro, the single move of a playQueue.json queue into queue 1, and the app closing
 * when storage is denied.
 */
package com.brisarix.zcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.ui.activities.HomeActivity;
import com.brisarix.zcast.ui.activities.InitActivity;

import dalvik.system.CloseGuard;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as the launcher does: the manifest's MAIN/LAUNCHER activity on fresh app data,
 * then every activity it starts, printing each screen's class and visible texts. This is the
 * README's start command (mvn -q test -Dtest=StartAppTest) and holds the launch job's tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Rule
    public TestName name = new TestName();

    /**
     * Log for this test of every screen started, one line per screen.
     */
    private final StringBuilder screens = new StringBuilder();
    private Application app;
    /**
     * Stays null until the app first asks the bound binder for its service.
     */
    private ServiceController<AudioPlayerService> player;

    @After
    public void printScreens() {
        // Teardown runs before printing, and CloseGuard is turned back on so later tests still
        // report leaks.
        Components.destroyAll();
        CloseGuard.setEnabled(true);
        System.out.println("\n" + name.getMethodName() + ":\n" + screens);
    }

    @Before
    public void setUp() throws Exception {
        // Runs first, so no singleton state from an earlier test carries over.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Keeps the printed screens readable: no leak reports for cursors the app leaves open.
        CloseGuard.setEnabled(false);
        // As Android does for the app's bind (BIND_AUTO_CREATE), the player service is created
        // when the connection hands it over.
        ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class);
        // The binder creates the service only inside getService, the first time the app asks for
        // it, and registers it with Components so destroyAll ends it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                service.get().new LocalBinder() {
                    @Override
                    public AudioPlayerService getService() {
                        // Later calls hand out the same service that was already created.
                        if (player == null) {
                            player = Components.create(service);
                        }
                        return super.getService();
                    }
                });
    }

    @Test
    public void firstRunShowsIntroThenLaterRunsGoHome() throws Exception {
        screens.append("-- first start, fresh app data\n");
        // On a first run the launcher activity finishes itself, and queue 1 exists and is
        // selected.
        Activity splash = launch();
        assertTrue(splash.isFinishing());
        PlayQueue queue = ProviderHelper.getPlayQueue(1);
        assertNotNull(queue);
        assertTrue(queue.isSelected());

        Activity intro = follow(splash);
        assertTrue(intro instanceof InitActivity);
        // Skip ends the intro on its first page.
        intro.findViewById(R.id.skip_label).performClick();
        Activity home = follow(intro);
        assertTrue(home instanceof HomeActivity);
        assertTrue(intro.isFinishing());
        // Passing the intro clears the first-run flag, so the next launch skips the intro.
        assertTrue(!AppSetting.isFirstRun(app));

        screens.append("-- second start\n");
        splash = launch();
        home = follow(splash);
        assertTrue(home instanceof HomeActivity);
        // Still one queue: the second start adds no new queue.
        assertEquals(1, ProviderHelper.getQueuesCount());
        // Home starts nothing further.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void laterRunMovesTheJsonPlayQueueIntoQueueOneOnce() throws Exception {
        // Not a first run, so the app takes the path for an existing user.
        AppSetting.setFirstRun(app, false);
        // Three episodes go into the provider; the JSON names only two of them, in the order ep-c,
        // ep-a.
        for (String id : new String[]{"ep-a", "ep-b", "ep-c"}) {
            Episode episode = new Episode();
            episode.setId(id);
            episode.setTitle("Episode " + id);
            episode.setFeedID("http://127.0.0.1/feed.xml");
            episode.setFeedName("Feed");
            episode.setPublishDate("Mon, 14 Dec 2026 10:00:00 GMT");
            episode.setLink("http://127.0.0.1/" + id + ".mp3");
            app.getContentResolver().insert(FeedsContract.URI_EPISODES_TABLE, episode.toContentValues());
        }
        // The old app kept its queue as playQueue.json in its files dir; index 1 was playing.
        FileOutputStream out = app.openFileOutput("playQueue.json", 0);
        out.write("[{\"JSON_PLAYLIST_ITEM_ID\":\"ep-c\"},{\"JSON_PLAYLIST_ITEM_ID\":\"ep-a\"}]".getBytes("UTF-8"));
        out.close();
        // Index 1 of that JSON list is ep-a, which is later expected as the last episode playing.
        AppSetting.saveLastPlaying(app, 1);

        // The new version asks for storage first; the user allows it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screens.append("-- later start, the old app's playQueue.json present, storage allowed at the prompt\n");
        Activity splash = launch();
        // Discards the permission-request intent, so follow later picks up the activity started
        // after the grant.
        shadowOf(splash).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The permission is granted before the result is delivered, matching what the system shows
        // when the user allows it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Activity home = follow(splash);
        assertTrue(home instanceof HomeActivity);
        assertTrue(AppSetting.isDBConversionComplete(app));
        // The JSON order is kept and ep-b is not added.
        assertEquals(Arrays.asList("ep-c", "ep-a"), queueIds());
        assertTrue(ProviderHelper.getPlayQueue(1).isSelected());
        assertEquals("ep-a", AppSetting.getLastPlayingEpisodeId(app));

        // A second start goes home without moving the queue again.
        screens.append("-- second start\n");
        home = follow(launch());
        assertTrue(home instanceof HomeActivity);
        // The queue is unchanged, so the move ran only once.
        assertEquals(Arrays.asList("ep-c", "ep-a"), queueIds());
    }

    @Test
    public void deniedStoragePermissionClosesTheApp() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screens.append("-- first start, storage permission denied\n");
        Activity splash = launch();
        // A permission request shows up as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The user answers the system dialog with Deny.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Queue 1 stays absent, so a denial leaves no queue behind.
        assertNull(ProviderHelper.getPlayQueue(1));
    }

    private List<String> queueIds() {
        List<String> ids = new ArrayList<>();
        // Episode ids of queue 1, in their stored order.
        for (Episode episode : ProviderHelper.getPlayQueueWithItems(1).getItems()) {
            ids.add(episode.getId());
        }
        return ids;
    }

    /** Starts the activity the manifest declares for MAIN/LAUNCHER, as the launcher does. */
    private Activity launch() throws Exception {
        // setPackage limits the lookup to this app's activities.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // Makes the intent explicit, because start() needs a component name.
        intent.setClassName(info.packageName, info.name);
        return start(intent);
    }

    /** Starts the activity that the given one started, with its intent. */
    private Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails with the activity's name when it started nothing.
        assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
        return start(next);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        // The intent must name a component; the activity class is loaded from that name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start, postCreate, resume and visible; going
        // through Components means it is closed after the test.
        Activity activity = Components.activity(type, intent).setup().get();
        // Runs work posted during setup, so the texts that get recorded show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        visibleTexts(activity.getWindow().getDecorView(), texts);
        screens.append("== ").append(type.getSimpleName())
                .append(texts.isEmpty() ? "" : ": " + String.join(" | ", texts)).append('\n');
        return activity;
    }

    private static void visibleTexts(View view, List<String> texts) {
        // A hidden or off-screen view is skipped together with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Button extends TextView, so button labels are collected too. Texts have whitespace runs
        // collapsed, and blank texts are dropped.
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim().replaceAll("\\s+", " ");
            if (!text.isEmpty()) {
                texts.add(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
    }
}
