/*
 * Drives each settings screen under Robolectric and checks what its controls store: the test opens
 * the activity through Components, clicks or calls into it, and reads AppSetting, ColorCache,
 * FontCache, feed rows, scheduled alarms or recorded intents. Screens reached by a click are
 * launched from the intent the shadow recorded, through next. Seek-bar dialogs are set through
 * pick, which finds them by fragment tag. The playback test also runs a queue and the player
 * service, forwarding recorded service intents by hand.
 */
package com.brisarix.zcast.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisarix.zcast.Components;
import com.brisarix.zcast.Singletons;
import com.brisarix.zcast.R;
import com.brisarix.zcast.Wait;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.ui.about.AboutActivity;
import com.brisarix.zcast.ui.about.ContactUsActivity;
import com.brisarix.zcast.ui.about.CreditsActivity;
import com.brisarix.zcast.ui.activities.DownloadSettingsActivity;
import com.brisarix.zcast.ui.activities.FontsPreviewActivity;
import com.brisarix.zcast.ui.activities.LookAndFeelPrefsActivity;
import com.brisarix.zcast.ui.activities.PlaybackSettingsActivity;
import com.brisarix.zcast.ui.activities.SettingsMainActivity;
import com.brisarix.zcast.ui.activities.ThemeSelectionActivity;
import com.brisarix.zcast.ui.fragments.ThemeSelectionFragment;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.ui.view.custom.FontCache;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private Application app;

    @After
    public void tearDown() {
        Components.destroyAll();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Marked for every test before any activity starts.
        AppSetting.setFirstRun(app, false);
    }

    /** J27: About (and its credits), Contact us: each button mails with its own subject. */
    @Test
    public void aboutAndContact() {
        SettingsMainActivity settings = Components.activity(SettingsMainActivity.class).setup().get();
        settings.findViewById(R.id.about).performClick();
        // Launched from the intent the About click recorded, since Robolectric records activity
        // starts instead of running them.
        AboutActivity about = Components.activity(AboutActivity.class, next(settings)).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_label)).getText().toString());
        about.findViewById(R.id.credits).performClick();
        assertEquals(CreditsActivity.class.getName(), next(about).getComponent().getClassName());

        settings.findViewById(R.id.contact).performClick();
        ContactUsActivity contact = Components.activity(ContactUsActivity.class, next(settings)).setup().get();
        // Buttons and labels pair by index, so both arrays must keep the same order and length.
        int[] buttons = {R.id.bug_report, R.id.feature_request, R.id.suggestion};
        String[] labels = {"Bug Report", "Feature Request", "Suggestion"};
        for (int i = 0; i < buttons.length; i++) {
            contact.findViewById(buttons[i]).performClick();
            // Each button starts a chooser that wraps an email intent. The subject embeds the
            // label of the button pressed, e.g. index 1 gives Feature Request.
            Intent chooser = next(contact);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("CastBack v1.0 (" + labels[i] + ")", email.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    /** J28: a custom theme with picked colours, applied and restarted into; adaptive background. */
    @Test
    public void themeSelection() {
        LookAndFeelPrefsActivity prefs = Components.activity(LookAndFeelPrefsActivity.class).setup().get();
        prefs.findViewById(R.id.theme_settings).performClick();
        ThemeSelectionActivity themes = Components.activity(ThemeSelectionActivity.class, next(prefs)).setup().get();
        themes.findViewById(R.id.custom_accent_color_selector).performClick();
        idle();
        // The colour picker hands its choices to the activity.
        themes.onColorSelected(ThemeSelectionFragment.CUSTOM_ACCENT_COLOR, Color.RED);
        themes.onColorSelected(ThemeSelectionFragment.CUSTOM_BG_COLOR, Color.DKGRAY);
        themes.findViewById(R.id.apply_button_custom).performClick();
        // Applying the custom colours stores theme 3 before the restart is confirmed.
        assertEquals(3, AppSetting.getSelectedTheme(app));
        dialog(themes, "QuestionDialog").getView().findViewById(R.id.positive_button).performClick();
        // Confirming restarts at the launcher component with FLAG_ACTIVITY_CLEAR_TASK. By then
        // ColorCache already holds theme 3 and the two picked colours.
        Intent restart = next(themes);
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                restart.getComponent());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(3, ColorCache.getSelectedTheme());
        assertEquals(Color.RED, ColorCache.getAccentColor());
        assertEquals(Color.DKGRAY, ColorCache.getMainBackgroundColor());

        ((CompoundButton) themes.findViewById(R.id.adaptive_now_playing_bg_switch)).performClick();
        // One click must leave the setting on, so it is expected to start off.
        assertTrue(AppSetting.adaptiveAccentColor(app));
    }

    /** J28: fonts (saved, FontCache follows, restart offered) and the two look-and-feel switches. */
    @Test
    public void fontsAndSwitches() {
        LookAndFeelPrefsActivity prefs = Components.activity(LookAndFeelPrefsActivity.class).setup().get();
        prefs.findViewById(R.id.fonts).performClick();
        FontsPreviewActivity fonts = Components.activity(FontsPreviewActivity.class, next(prefs)).setup().get();
        RecyclerView list = fonts.findViewById(R.id.recycler);
        assertNotNull(FontCache.getTypeface());
        // Row 3 is the System font and row 2 the VarelaRound file. The row helper lays the list
        // out first, so the holders exist.
        View system = row(list, 3);
        system.performClick();
        // A second quick tap, before the list is laid out again, is ignored.
        system.performClick();
        assertEquals("System", AppSetting.getFontSetting(app));
        // Choosing System stores "System" and clears the cached typeface, while a file font leaves
        // one cached.
        assertNull(FontCache.getTypeface());
        row(list, 2).performClick();
        assertEquals("VarelaRound-Regular.ttf", AppSetting.getFontSetting(app));
        assertNotNull(FontCache.getTypeface());
        // Rows are rebound in other holders; the System row keeps the platform font.
        assertEquals(Typeface.DEFAULT, ((TextView) row(list, 3).findViewById(R.id.replyText)).getTypeface());
        fonts.findViewById(R.id.next_button).performClick();
        // Going on after a font change asks through a QuestionDialog, the restart offer.
        assertNotNull(dialog(fonts, "QuestionDialog"));

        boolean style = AppSetting.shouldUseDefaultNotificationStyle(app);
        // Each switch is read before the click and must flip, whatever its starting value.
        prefs.findViewById(R.id.system_style_notification_switch).performClick();
        assertEquals(!style, AppSetting.shouldUseDefaultNotificationStyle(app));
        boolean order = AppSetting.showDownloadListFirst(app);
        prefs.findViewById(R.id.download_screen_order_switch).performClick();
        assertEquals(!order, AppSetting.showDownloadListFirst(app));
        prefs.onBackPressed();
        // Leaving the screen after these changes also shows a QuestionDialog.
        assertNotNull(dialog(prefs, "QuestionDialog"));
    }

    /** J29: auto update (alarm set and cancelled), interval, network, folder, episodes to keep. */
    @Test
    public void downloadSettings() {
        DownloadSettingsActivity activity = Components.activity(DownloadSettingsActivity.class).setup().get();
        // Nothing subscribed yet: the global value is saved all the same.
        activity.findViewById(R.id.episodes_to_keep).performClick();
        // Chosen before any feed exists, so only the global count changes.
        pick(activity, "EpisodesCacheCountDialog", 6);
        assertEquals(6, AppSetting.getEpisodeCacheCount(app));
        assertEquals("Keep 6 episodes", text(activity, R.id.episodes_to_keep_val));
        // One feed starts with the same count as the global value, 6, and one with its own, 9.
        // This lets the later change show which feeds follow the global value.
        feed("kept-default", 6);
        feed("kept-own", 9);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        CompoundButton autoUpdate = activity.findViewById(R.id.auto_update_switch);
        // Auto update starts on. Turning it off clears the setting and the alarm flag and hides
        // the dependent options; turning it back on schedules an alarm again.
        assertTrue(autoUpdate.isChecked());
        autoUpdate.performClick();
        idle();
        assertFalse(AppSetting.getAutoRefreshSetting(app));
        assertFalse(AppSetting.isUpdateAlarmSet(app));
        assertEquals(View.GONE, activity.findViewById(R.id.auto_dependent_container).getVisibility());
        autoUpdate.performClick();
        idle();
        assertTrue(AppSetting.getAutoRefreshSetting(app));
        assertTrue(AppSetting.isUpdateAlarmSet(app));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        activity.findViewById(R.id.update_interval).performClick();
        pick(activity, "TimeIntervalSelectionDialog", 6);
        // Progress 6 means six hours, stored in milliseconds: 6 × 3600000 = 21600000. The
        // rescheduled alarm must repeat at that same interval.
        assertEquals(6 * 3600000L, AppSetting.getAutoRefreshInterval(app));
        idle();
        assertEquals(6 * 3600000L, shadowOf(alarms).getNextScheduledAlarm().interval);
        assertEquals("Every 6 hours...", text(activity, R.id.selected_interval));

        activity.findViewById(R.id.network_type).performClick();
        dialog(activity, "QuestionDialog").getView().findViewById(R.id.positive_button).performClick();
        // Confirming the network question stores choice 100 and shows the Wifi Only label.
        assertEquals(100, AppSetting.getNetworkChoice(app));
        assertEquals("Wifi Only", text(activity, R.id.selected_network));

        // Calling onStorageSelected starts DirectoryChooserActivity for a result. The test hands
        // back a Podcasts folder under the files directory, which is saved and shown.
        activity.onStorageSelected(app.getFilesDir().getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), chooser.getComponent().getClassName());
        String folder = app.getFilesDir().getPath() + "/Podcasts";
        shadowOf(activity).receiveResult(chooser, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, folder));
        assertEquals(folder, AppSetting.getFileDirPath(app));
        assertEquals(folder, text(activity, R.id.selected_download_location));

        activity.findViewById(R.id.episodes_to_keep).performClick();
        pick(activity, "EpisodesCacheCountDialog", 7);
        assertEquals(7, AppSetting.getEpisodeCacheCount(app));
        assertEquals("Keep 7 episodes", text(activity, R.id.episodes_to_keep_val));
        // Changing the global count from 6 to 7 updates the feed that had 6, and leaves the feed
        // with its own 9 as it was.
        assertEquals(7, ProviderHelper.getFeedFromProvider(app, "kept-default").getEpisodesToKeep());
        assertEquals(9, ProviderHelper.getFeedFromProvider(app, "kept-own").getEpisodesToKeep());

        boolean autoDownload = AppSetting.getAutoDownloadSetting(app);
        activity.findViewById(R.id.auto_download_switch).performClick();
        assertEquals(!autoDownload, AppSetting.getAutoDownloadSetting(app));
    }

    /** J30: the six switches and three dialogs save what the player reads; auto-remove acts. */
    @Test
    public void playbackSettings() throws Exception {
        PlaybackSettingsActivity activity = Components.activity(PlaybackSettingsActivity.class).setup().get();
        int[] switches = {R.id.auto_remove_switch, R.id.auto_delete_switch, R.id.auto_add_switch,
                R.id.speed_control_switch, R.id.headset_reconnect_switch, R.id.call_disconnect_switch};
        // Suppliers line up by index with the switches, so each check reads the setting that
        // switch controls.
        BooleanSupplier[] settings = {() -> AppSetting.getAutoRemoveSetting(app),
                () -> AppSetting.getAutoDeleteSetting(app), () -> AppSetting.getAddToPlayQueue(app),
                () -> AppSetting.getSpeedControlSetting(app), () -> AppSetting.resumeOnHeadsetReconnect(app),
                () -> AppSetting.resumeOnCallDisconnect(app)};
        for (int i = 0; i < switches.length; i++) {
            CompoundButton toggle = activity.findViewById(switches[i]);
            // Checked state must match the setting both before and after the click, so each switch
            // saves at once.
            assertEquals(toggle.isChecked(), settings[i].getAsBoolean());
            toggle.performClick();
            assertEquals(toggle.isChecked(), settings[i].getAsBoolean());
        }
        // Every switch was flipped once. Auto-remove is forced back on because the queue check
        // below needs it.
        if (!AppSetting.getAutoRemoveSetting(app)) {
            activity.findViewById(R.id.auto_remove_switch).performClick();
        }

        activity.findViewById(R.id.global_speed).performClick();
        pick(activity, "PlaybackSpeedDialog", 15);
        // Seek-bar progress 15 is stored as ConverterUtils.intToFloat(15), with no tolerance.
        assertEquals(com.brisarix.zcast.utilities.ConverterUtils.intToFloat(15), AppSetting.getGlobalSpeed(app), 0f);
        activity.findViewById(R.id.fast_forward).performClick();
        pick(activity, "SkipSecondsSelectionDialog", 30);
        // Skip values are picked in seconds and stored in milliseconds: 30 gives 30000 and 10
        // gives 10000.
        assertEquals(30000, AppSetting.getForwardSeekPreference(app));
        activity.findViewById(R.id.rewind).performClick();
        pick(activity, "SkipSecondsSelectionDialog", 10);
        assertEquals(10000, AppSetting.getBackwardSeekPreference(app));

        // Auto-remove (auto-delete finds no file here): a listened episode leaves the queue when
        // the player moves on, in memory and in storage.
        Singletons.reset();
        ProviderHelper.addNewPlaylist(app, "Default Play Queue", true);
        PlayQueueManager queue = PlayQueueManager.getInstance();
        queue.swapQueue(ProviderHelper.getPlayQueueWithItems(1));
        // a is already listened and b is not. Moving on from a removes a, leaving b current and
        // one item both in memory and in queue 1's storage.
        queue.add(app, episode("a", true), false);
        queue.add(app, episode("b", false), false);
        queue.moveToNext();
        idle();
        assertEquals(1, queue.getQueueSize());
        assertEquals("b", queue.getCurrent().getId());
        assertEquals(1, ProviderHelper.getQueueItemsCount(1));

        // Resume after a call is now off: a call pauses playback and its end leaves it paused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Episode b = queue.getCurrent();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(b.getLink())),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The service must exist before the PLAY intent, because the loop below forwards that
        // recorded intent, and any it triggers, to this controller until b plays.
        ServiceController<AudioPlayerService> service = Components.create(Robolectric.buildService(AudioPlayerService.class));
        app.startService(new Intent(app, AudioPlayerService.class).setAction(AudioPlayerService.PLAY));
        Wait.until(() -> {
            shadowOf(service.get().getPlaybackHandler().getLooper()).idle();
            for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
                service.withIntent(sent).startCommand(0, 0);
            }
            return service.get().getCurrentPlayer() != null && service.get().getCurrentPlayer().isPlaying();
        });
        // The shadow telephony manager reports call-state changes to the app's listeners.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Ringing pauses playback. The switch loop flipped resume-after-call, so after the call
        // ends the player stays paused.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(service.get().getCurrentPlayer().isPaused());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.get().getCurrentPlayer().isPaused());
    }

    private Episode episode(String id, boolean listened) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("FEED_ID", "f");
        values.put("DOWNLOAD_URL", "http://127.0.0.1/" + id + ".mp3");
        // Stored as a flag; the auto-remove check relies on a being listened and b not.
        values.put("LISTENED", listened);
        values.put("TYPE", "audio/mpeg");
        values.put("PUBLISH_DATE", "Mon, 01 Jan 2024 10:00:00 +0000");
        app.getContentResolver().insert(FeedsContract.URI_EPISODES_TABLE, values);
        return ProviderHelper.getEpisodeFromProvider(app, id);
    }

    private void feed(String id, int keep) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        // Number of episodes the feed keeps, compared against the global count in
        // downloadSettings.
        values.put("NO_OF_EPISODES_TO_KEEP", keep);
        app.getContentResolver().insert(FeedsContract.URI_SUBSCRIPTION_TABLE, values);
    }

    /** Sets a seek-bar dialog to a value and confirms it. */
    private static void pick(FragmentActivity activity, String tag, int value) {
        View view = dialog(activity, tag).getView();
        ((SeekBar) view.findViewById(R.id.interval_seek)).setProgress(value);
        view.findViewById(R.id.positive_button).performClick();
        // Runs the work the confirm posts, so callers can read the saved setting right away.
        idle();
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    private static Intent next(android.app.Activity activity) {
        // Takes the oldest recorded start off the shadow's list, so each call returns a different
        // intent. Asserting non-null turns a missing start into a clear failure.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        // Forces a 1000 by 3000 pixel layout so the holder exists. A position that gets no holder
        // fails here with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as clicks' posted work and fragment
        // transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
