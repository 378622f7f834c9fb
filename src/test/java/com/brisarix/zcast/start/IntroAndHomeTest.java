/*
 * Drives the first-run intro and the home screen under Robolectric through real clicks and
 * touches, and checks each visible effect against AppSetting, the pager position or the next
 * started activity. The intro test walks the five pager pages in order, because each page is only
 * reachable after the previous page's button moved the pager. Every test begins from
 * Singletons.reset() with both storage permissions granted, and tearDown hands the activities to
 * Components.destroyAll. The page helper idles the main looper before it reads the current page,
 * so fragment transactions posted by the pager have run.
 */
package com.brisarix.zcast.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brisarix.zcast.Components;
import com.brisarix.zcast.Singletons;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.activities.DiscoverActivity;
import com.brisarix.zcast.ui.activities.HomeActivity;
import com.brisarix.zcast.ui.activities.InitActivity;
import com.brisarix.zcast.ui.activities.NotificationsActivityNew;
import com.brisarix.zcast.ui.activities.PlayListsActivity;
import com.brisarix.zcast.ui.adapters.FragmentStatePagerAdapterMod;
import com.brisarix.zcast.ui.croller.Croller;
import com.brisarix.zcast.ui.fragments.MediaPlayerFragment;
import com.brisarix.zcast.ui.fragments.StorageLocationFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The first-run intro (five pages, each saving its settings) and the home screen it ends in.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroAndHomeTest {

    /**
     * The Robolectric application, shared by the three tests for permissions, the popup lookup and
     * the first-run flag.
     */
    private Application app;

    @After
    public void tearDown() {
        // Runs after every test, including a failing one, so activities built through Components
        // do not carry over into the next test.
        Components.destroyAll();
    }

    @Before
    public void setUp() throws Exception {
        // Reset first, so no test sees singleton state left by an earlier test in the same JVM.
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so permission checks in the intro and home activities pass without a
        // request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void introSavesEachPageAndEndsHome() {
        InitActivity intro = Components.activity(InitActivity.class).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.viewPager);

        // 1 welcome
        page(pager).findViewById(R.id.get_started_button).performClick();
        // Get started advances the pager from 0 to 1.
        assertEquals(1, pager.getCurrentItem());

        // 2 auto-update: the switch saves at once, the dial's hours on Next
        View page = page(pager);
        Croller croller = (Croller) page.findViewById(R.id.croller);
        // The switch starts on: the first click turns auto-refresh off and disables the dial, and
        // the second turns both back on.
        page.findViewById(R.id.updates_switch).performClick();
        assertFalse(AppSetting.getAutoRefreshSetting(intro));
        assertFalse(croller.isEnabled());
        page.findViewById(R.id.updates_switch).performClick();
        assertTrue(AppSetting.getAutoRefreshSetting(intro));
        // A drag to the dial's right edge (3 o'clock) picks 19 hours.
        touch(croller, MotionEvent.ACTION_DOWN, croller.getWidth(), croller.getHeight() / 2f);
        // Down and up at the same point are enough to set the dial without any move events. The
        // dial's progress changes now, but the stored interval changes only on Next.
        touch(croller, MotionEvent.ACTION_UP, croller.getWidth(), croller.getHeight() / 2f);
        assertEquals(19, croller.getProgress());
        page.findViewById(R.id.next_button).performClick();
        // 19 hours is stored as milliseconds: 19 × 3,600,000 = 68,400,000.
        assertEquals(TimeUnit.HOURS.toMillis(19), AppSetting.getAutoRefreshInterval(intro));
        assertEquals(2, pager.getCurrentItem());

        // 3 auto-download: switch, Wi-Fi only, folder through the storage list and the chooser
        page = page(pager);
        // Auto-download also starts on, so one click turns it off.
        page.findViewById(R.id.auto_download_switch).performClick();
        assertFalse(AppSetting.getAutoDownloadSetting(intro));
        page.findViewById(R.id.wifi_button).performClick();
        assertEquals(100, AppSetting.getNetworkChoice(intro));
        // The Wi-Fi choice is saved as 100 at once, and its check mark becomes visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.checkbox_wifi).getVisibility());
        // The device's storage is mounted.
        for (File dir : intro.getExternalCacheDirs()) {
            // Without a mounted state the storage list might offer no volume, and the list-count
            // check below would fail.
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        }
        page.findViewById(R.id.selected_storage_dir).performClick();
        // Lets the fragment transaction started by the click commit, so the fragment manager lists
        // the StorageLocationFragment.
        shadowOf(Looper.getMainLooper()).idle();
        StorageLocationFragment storage = null;
        // Keeps the last match; storage stays null if none is attached, which the next assertion
        // catches.
        for (Fragment f : intro.getSupportFragmentManager().getFragments()) {
            if (f instanceof StorageLocationFragment) storage = (StorageLocationFragment) f;
        }
        assertNotNull(storage);
        ListView volumes = (ListView) storage.getView().findViewById(R.id.listView);
        assertTrue(volumes.getCount() > 0);
        // Picking the first volume does not save a path; it starts DirectoryChooserActivity for a
        // result.
        volumes.performItemClick(volumes.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult chooserRequest = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(DirectoryChooserActivity.class.getName(), chooserRequest.intent.getComponent().getClassName());
        // The chooser is built from the exact request intent, and its confirm button sets the
        // result that is delivered back to the intro by hand.
        Activity chooser = Components.activity(DirectoryChooserActivity.class, chooserRequest.intent).setup().get();
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        Intent chosen = shadowOf(chooser).getResultIntent();
        String dir = chosen.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
        // Robolectric does not route the chooser's result by itself; receiveResult matches the
        // request intent and calls the intro's onActivityResult.
        shadowOf(intro).receiveResult(chooserRequest.intent, shadowOf(chooser).getResultCode(), chosen);
        // The chosen folder must be both saved and shown on the page's label.
        assertEquals(dir, AppSetting.getFileDirPath(intro));
        assertEquals(dir, ((TextView) page.findViewById(R.id.selected_storage_dir)).getText().toString());
        page.findViewById(R.id.next_button).performClick();
        assertEquals(3, pager.getCurrentItem());

        // 4 OPML import (not used here)
        page(pager).findViewById(R.id.next_button).performClick();
        assertEquals(4, pager.getCurrentItem());

        // 5 theme: applying one ends the intro in the home screen
        page(pager).findViewById(R.id.apply_button_dark).performClick();
        assertEquals(1, AppSetting.getSelectedTheme(intro));
        assertTrue(intro.isFinishing());
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The intro leaves the first-run flag set; only setting up HomeActivity clears it, so this
        // order of the two checks matters.
        assertTrue(AppSetting.isFirstRun(app));
        Components.activity(HomeActivity.class, next).setup();
        assertFalse(AppSetting.isFirstRun(app));
    }

    @Test
    public void homeOpensOnAnEmptyDatabase() {
        HomeActivity home = Components.activity(HomeActivity.class).setup().get();
        // Runs work the activity posted during setup before the tabs and panel are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) home.findViewById(R.id.container);
        // The text helper walks the view tree depth-first, so the tab labels come out in layout
        // order.
        List<String> tabs = texts(home.findViewById(R.id.viewpagertab));
        assertEquals("[HOME, SUBSCRIPTIONS, DOWNLOADS]", tabs.toString());
        assertEquals(0, pager.getCurrentItem());
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) home.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.playerFragmentContainer) instanceof MediaPlayerFragment);
        // A fresh database has nothing queued to play.
        assertNull(PlayQueueManager.getInstance().getCurrent());
        // No failed downloads: no badge.
        assertEquals(View.GONE, home.findViewById(R.id.badge_count_label).getVisibility());

        home.findViewById(R.id.search_button).performClick();
        assertEquals(DiscoverActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.notification_badge).performClick();
        // The alerts button starts its activity for a result, so it is read from the for-result
        // record.
        assertEquals(NotificationsActivityNew.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        home.findViewById(R.id.overflow_button).performClick();
        // Gives the most recently shown popup, which is the overflow menu just opened.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = (ListView) popup.getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        assertEquals("[Play Queues, Bookmarks, Settings]", titles.toString());
        // A click at position 0 with no view stands for choosing Play Queues.
        items.performItemClick(null, 0, 0);
        assertEquals(PlayListsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Tapping a tab shows its page.
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.viewpagertab)).getChildAt(0)).getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void alertsBadgeCountsNewFailedDownloads() {
        // Logged before HomeActivity is created, so the badge count read at startup already
        // includes this error and shows "1".
        ProviderHelper.addLog(app, "ep-1", "Failed one", Download.ERROR);
        HomeActivity home = Components.activity(HomeActivity.class).setup().get();
        TextView badge = (TextView) home.findViewById(R.id.badge_count_label);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    /**
     * Idles first so the pager has created the current page's fragment. It then reads that
     * fragment's view through FragmentStatePagerAdapterMod.getFragmentAt, keyed by the current
     * item.
     */
    private static View page(ViewPager pager) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentStatePagerAdapterMod) pager.getAdapter()).getFragmentAt(pager.getCurrentItem()).getView();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, so each call builds a standalone event with no
        // history.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the obtained event to MotionEvent's pool after dispatch.
        event.recycle();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also checks every ancestor, so text inside a hidden group is skipped even though
        // the walk still enters that group.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
