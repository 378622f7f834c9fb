/*
 * Drives AudioPlayerService end to end under Robolectric. Each test inserts episodes into the
 * provider, starts the service through a ServiceController and queues episodes with
 * PlayQueueManager. It then acts through screens, notification actions, the widget, broadcasts or
 * service commands, and checks the player, the media session, episode columns and notifications.
 * Robolectric only records started services and does not run background loopers by itself, so
 * every action is followed by deliverServiceIntents or settle. setUp clears process-wide state so
 * no test sees an earlier test's queue or pending intents, and tearDown destroys every component
 * the test created.
 */
package com.brisarix.zcast.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brisarix.zcast.Components;
import com.brisarix.zcast.Singletons;
import com.brisarix.zcast.LocalServer;
import com.brisarix.zcast.R;
import com.brisarix.zcast.Wait;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.notifications.CastBackMediaNotification;
import com.brisarix.zcast.notifications.MediaNotificationDefault;
import com.brisarix.zcast.provider.feeds.FeedsContract;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.receivers.MediaButtonReceiver;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.ui.activities.EpisodeDetailActivity;
import com.brisarix.zcast.ui.activities.HomeActivity;
import com.brisarix.zcast.ui.activities.MediaPlayerActivity;
import com.brisarix.zcast.ui.activities.VideoPlayerActivity;
import com.brisarix.zcast.ui.adapters.EpisodeListAdapter;
import com.brisarix.zcast.ui.dialogs.PlaybackSpeedDialog;
import com.brisarix.zcast.ui.widget.PlayerWidget;
import com.brisarix.zcast.ui.widget.WidgetUtil;
import com.brisarix.zcast.utilities.ConverterUtils;
import com.brisarix.zcast.utilities.NativeAudioPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** Playback jobs J19-J23 and J32; Robolectric's MediaPlayer and AudioTrack stand for the device. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    /**
     * Application shared by the helpers for provider queries, broadcasts and shadow lookups.
     */
    private Application app;
    /**
     * Replaced on every startService. startCommand and deliverServiceIntents deliver intents
     * through it, so they need startService to have run first.
     */
    private ServiceController<AudioPlayerService> controller;
    /**
     * settle reads this service's handlers, so settle is only usable after startService.
     */
    private AudioPlayerService service;
    /**
     * Every MediaPlayer Robolectric creates, in creation order. The last one is the player in use,
     * and tests fire completion and error listeners on it.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any service starts, so every service a test creates already holds it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Process-wide singletons and cached intents from an earlier test hold its application.
        Singletons.reset();
        // The cached intent fields are cleared on both notification styles, because either style
        // may run in a test.
        for (String name : new String[]{"mPauseIntent", "mPlayIntent", "mPreviousIntent", "mNextIntent", "mStopIntent"}) {
            Singletons.clear(CastBackMediaNotification.class, name);
            Singletons.clear(MediaNotificationDefault.class, name);
        }
        Singletons.clear(CastBackMediaNotification.class, "sActivityPendingIntent");
        // Records each MediaPlayer as it is created, so tests can later drive its listeners.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Each test begins with a playlist named "Play Queue" before any queue operation runs.
        ProviderHelper.addNewPlaylist(app, "Play Queue", true);
    }

    @After
    public void tearDown() {
        // Tears down the activities and services built through Components, so none outlives the
        // test.
        Components.destroyAll();
    }


    @Test
    public void j19_playFromEpisodeRowAndControlFromThePlayerScreen() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The content is one byte; it never matters, because the shadowed player takes its
            // duration from the MediaInfo that episode() registers.
            server.files.put("/a.mp3", new byte[]{1});
            // Paused at 30000, so playback starts there, as checked just below.
            Episode a = episode("a", server.url("/a.mp3"), null, 30000);
            startService();
            Activity host = Components.activity(FragmentActivity.class).setup().get();
            RecyclerView list = new RecyclerView(host);
            list.setLayoutManager(new LinearLayoutManager(host));
            list.setAdapter(new EpisodeListAdapter(host, app.getContentResolver()
                    .query(FeedsContract.URI_EPISODES_TABLE, null, null, null, null), null, null));
            host.setContentView(list);
            // The RecyclerView binds no rows until it is measured and laid out; without this step,
            // findViewHolderForAdapterPosition(0) returns null.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            View row = list.findViewHolderForAdapterPosition(0).itemView;
            row.findViewById(R.id.down_arrow).performClick();
            row.findViewById(R.id.listButtonPlay).performClick();
            // The row starts the service by intent, which Robolectric only records until it is
            // handed over here.
            deliverServiceIntents();

            AudioPlayer player = service.getCurrentPlayer();
            assertTrue(player instanceof CompatAudioPlayer && player.isPlaying());
            assertEquals(30000, player.getTrackCurrentTime());
            // The media session is a private field, so it is read by reflection.
            Field field = AudioPlayerService.class.getDeclaredField("mMediaSession");
            field.setAccessible(true);
            MediaSessionCompat session = (MediaSessionCompat) field.get(service);
            assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());
            // Default style: a media-style notification, held in the foreground while playing.
            Wait.until(() -> shadowOf(service).getLastForegroundNotificationId() == 1987);
            assertEquals(a.getTitle(), shadowOf(service).getLastForegroundNotification().extras
                    .getCharSequence(Notification.EXTRA_TITLE).toString());

            Activity screen = Components.activity(MediaPlayerActivity.class).setup().get();
            assertEquals(a.getTitle(), ((TextView) screen.findViewById(R.id.header_title)).getText().toString());
            screen.findViewById(R.id.playPauseButton).performClick();
            deliverServiceIntents();
            assertTrue(player.isPaused());
            assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getController().getPlaybackState().getState());
            int pausedAt = player.getTrackCurrentTime();
            // Pausing writes the current position to the episode's PAUSED_POSITION column.
            assertEquals(pausedAt, episodeInt("a", "PAUSED_POSITION"));
            screen.findViewById(R.id.media_forward_button).performClick();
            deliverServiceIntents();
            // Forward skips 15000 ms.
            assertEquals(pausedAt + 15000, player.getTrackCurrentTime());
            screen.findViewById(R.id.media_rewind_button).performClick();
            screen.findViewById(R.id.media_rewind_button).performClick();
            deliverServiceIntents();
            // Two rewinds from pausedAt + 15000 land at pausedAt - 15000.
            assertEquals(pausedAt - 15000, player.getTrackCurrentTime());
            screen.findViewById(R.id.share_button).performClick();
            assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(a.getLink()));
            screen.findViewById(R.id.info_button).performClick();
            assertEquals(EpisodeDetailActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            // Playback is resumed so the error below hits a stream that is playing.
            screen.findViewById(R.id.playPauseButton).performClick();
            deliverServiceIntents();
            assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());

            // The stream fails mid-play: the episode is not finished, so the queue stays on it.
            queue(episode("b", server.url("/b.mp3"), null, 0));
            // The error is fired on the most recently created player, the one playing a.
            shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            settle();
            assertEquals(0, episodeInt("a", "LISTENED"));
            assertEquals("a", PlayQueueManager.getInstance().getCurrent().getId());
            assertEquals("a", service.getCurrentPlayer().getCurrentEpisode().getId());
        }
    }

    @Test
    public void j19_completionMovesOnAndAutoDeleteRemovesTheFinishedFile() throws Exception {
        // Auto-delete on and the CastBack notification style chosen, for the completion path
        // below.
        AppSetting.setAutoDeleteSetting(app, true);
        AppSetting.setUseDefaultNotificationStyle(app, false);
        // An empty prefix leaves the file as the plain tone.
        File file = copyTone("a.mp3", new byte[0]);
        Episode a = episode("a", null, file, 0);
        // b's URL is never fetched; episode() registers media info for it.
        Episode b = episode("b", "http://127.0.0.1/b.mp3", null, 0);
        startService();
        Activity detail = Components.activity(EpisodeDetailActivity.class,
                EpisodeDetailActivity.getStartingIntent(app, "a", a.getTitle(), null)).setup().get();
        detail.findViewById(R.id.play_button).performClick();
        deliverServiceIntents();
        // Queued after a has started, so b waits behind a.
        queue(b);
        assertTrue(service.getCurrentPlayer().isPlaying());
        // CastBack style: the app's own notification layout.
        Wait.until(() -> notification() != null && notification().contentView != null);

        // Completion of a's player triggers the finish path: auto-delete, mark listened, and
        // advance.
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        settle();
        assertFalse(file.exists());
        // The file is gone, and DOWNLOAD_STATUS is reset to 0 while LISTENED becomes 1.
        assertEquals(0, episodeInt("a", "DOWNLOAD_STATUS"));
        assertEquals(1, episodeInt("a", "LISTENED"));
        // a leaves the queue, leaving only b, which then plays.
        assertEquals(1, PlayQueueManager.getInstance().getQueueSize());
        assertEquals(b, service.getCurrentPlayer().getCurrentEpisode());
        assertTrue(service.getCurrentPlayer().isPlaying());
    }

    @Test
    public void j19_markingAnEarlierEpisodeListenedKeepsTheQueueOnThePlayingOne() throws Exception {
        Episode a = episode("a", "http://127.0.0.1/a.mp3", null, 0);
        Episode b = episode("b", "http://127.0.0.1/b.mp3", null, 0);
        startService();
        queue(a, b);
        // NEXT moves the queue on to b before a, now earlier in the queue, is marked listened.
        startCommand(AudioPlayerService.NEXT, null);
        Activity detail = Components.activity(EpisodeDetailActivity.class,
                EpisodeDetailActivity.getStartingIntent(app, "a", a.getTitle(), null)).setup().get();
        detail.findViewById(R.id.mark_listened_button).performClick();
        settle();
        // Marking a listened removes it and leaves b current, so the queue size is 1.
        assertEquals(1, PlayQueueManager.getInstance().getQueueSize());
        assertEquals(b, PlayQueueManager.getInstance().getCurrent());
    }

    @Test
    public void j19_videoEpisodePlaysInTheVideoScreen() {
        Episode v = episode("v", "http://127.0.0.1/v.mp4", null, 0);
        // The episode travels as an intent extra. No service is involved in video playback.
        Activity screen = Components.activity(VideoPlayerActivity.class, new Intent(app, VideoPlayerActivity.class)
                .putExtra(VideoPlayerActivity.KEY_EPISODE, v)).setup().get();
        ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.videoView));
        assertEquals(v.getLink(), video.getVideoPath());
        // START means the view began playing the path by itself.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void j20_outsideControlsAndServiceActions() throws Exception {
        Episode a = episode("a", "http://127.0.0.1/a.mp3", null, 0);
        Episode b = episode("b", "http://127.0.0.1/b.mp3", null, 0);
        episode("c", "http://127.0.0.1/c.mp3", null, 0);
        startService();
        queue(a, b);
        startCommand(AudioPlayerService.PLAY, null);
        AudioPlayer player = service.getCurrentPlayer();

        // The notification's pause button goes through AudioServiceCommandReceiver.
        Wait.until(() -> notification() != null);
        // Sends the one action whose saved intent carries the pause action. It goes through the
        // command receiver, not straight to the service.
        for (Notification.Action action : notification().actions) {
            if ("com.brisarix.zcast.PAUSE".equals(shadowOf(action.actionIntent).getSavedIntent().getAction())) {
                action.actionIntent.send();
            }
        }
        settle();
        assertTrue(player.isPaused());
        // From paused, TOGGLE_PLAYBACK resumes playback.
        startCommand(AudioPlayerService.TOGGLE_PLAYBACK, null);
        assertTrue(player.isPlaying());

        startCommand(AudioPlayerService.NEXT, null);
        assertEquals(b, service.getCurrentPlayer().getCurrentEpisode());
        // The queue repeats all by default, so back from the first episode is the last one.
        startCommand(AudioPlayerService.PREVIOUS, null);
        // From b, the first PREVIOUS gives a and the second wraps around to b.
        startCommand(AudioPlayerService.PREVIOUS, null);
        assertEquals(b, service.getCurrentPlayer().getCurrentEpisode());
        // A bookmark's episode that is not queued yet is added and played from the bookmark.
        startCommand(AudioPlayerService.PLAY_AND_SEEK, new Intent().putExtra("episodeID", "c")
                .putExtra("KEY_INITIAL_SEEK", 5000));
        assertEquals("c", service.getCurrentPlayer().getCurrentEpisode().getId());
        assertEquals(5000, service.getCurrentPlayer().getTrackCurrentTime());

        // The explicit component makes the broadcast reach MediaButtonReceiver.
        app.sendBroadcast(mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0)
                .setComponent(new ComponentName(app, MediaButtonReceiver.class)));
        settle();
        assertFalse(service.getCurrentPlayer().isPlaying());
        // Stopping releases the player but keeps the queue of a, b and c, which is 3 entries.
        startCommand(AudioPlayerService.STOP_PLAYBACK, null);
        assertNull(service.getCurrentPlayer());
        assertEquals(3, PlayQueueManager.getInstance().getQueueSize());
    }

    @Test
    public void j20_headsetHookOneTapTogglesTwoSkipNextThreeSkipBack() throws Exception {
        Episode a = episode("a", "http://127.0.0.1/a.mp3", null, 0);
        Episode b = episode("b", "http://127.0.0.1/b.mp3", null, 0);
        startService();
        queue(a, b);
        startCommand(AudioPlayerService.PLAY, null);
        // The callback is an inner class bound to this service. Calling it directly feeds key
        // events without a real session.
        AudioPlayerService.MediaSessionCallBack session = service.new MediaSessionCallBack();

        // The key-event time doubles as the tap time, so taps are spaced by the times given here.
        session.onMediaButtonEvent(mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 10000));
        settle();
        assertTrue(service.getCurrentPlayer().isPlaying()); // waits 400 ms for another tap
        // Once the 400 ms window passes with no second tap, the single tap pauses playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
        assertTrue(service.getCurrentPlayer().isPaused());

        session.onMediaButtonEvent(mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 20000));
        // The taps are 300 ms apart, inside the 400 ms window, so they count as a double tap and
        // skip to b.
        session.onMediaButtonEvent(mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 20300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
        assertEquals(b, service.getCurrentPlayer().getCurrentEpisode());

        // Taps at 30000, 30100 and 30200 make a triple tap, which goes back from b to a.
        for (int t = 30000; t <= 30200; t += 100) {
            session.onMediaButtonEvent(mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, t));
        }
        settle(); // the third tap acts at once
        assertEquals(a, service.getCurrentPlayer().getCurrentEpisode());
        // An ACTION_UP headset-hook event returns false from onMediaButtonEvent.
        assertFalse(session.onMediaButtonEvent(mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 40000)));
    }

    @Test
    public void j20_focusLossNoisyHeadsetReconnectAutoStopAndRestoreOnStart() throws Exception {
        Episode a = episode("a", null, copyTone("a.mp3", new byte[0]), 0);
        startService();
        queue(a);
        startCommand(AudioPlayerService.PLAY, null);
        AudioPlayer player = service.getCurrentPlayer();
        // This position is what must be saved and later restored.
        player.seekTo(20000);

        // Loss of focus pauses playback, and plugging in a headset (state 1) resumes it.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(player.isPaused());
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        settle();
        assertTrue(player.isPlaying());

        // These keys are written straight into the default shared preferences file; the hide delay
        // is "0".
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("media.notification.switch", true).putString("prefHideNotification", "0").commit();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        assertFalse(player.isPlaying());
        // After the hide delay (0 s here) playback stops and the player is released.
        Wait.until(() -> {
            settle();
            return service.getCurrentPlayer() == null;
        });
        assertEquals(20000, episodeInt("a", "PAUSED_POSITION"));

        // A new service restores the queue and plays on from the saved position.
        Components.destroy(controller);
        Singletons.clear(PlayQueueManager.class, "sPlayQueueManager");
        startService();
        startCommand(AudioPlayerService.PLAY, null);
        assertEquals(a.getId(), service.getCurrentPlayer().getCurrentEpisode().getId());
        assertEquals(20000, service.getCurrentPlayer().getTrackCurrentTime());
    }

    @Test
    public void j21_speedDialogChangesTheLiveAndTheGlobalSpeed() throws Exception {
        // With speed control on, the current player is a NativeAudioPlayer, which the cast below
        // relies on.
        AppSetting.setSpeedControlSetting(app, true);
        Episode a = episode("a", null, copyTone("a.mp3", new byte[0]), 0);
        Episode b = episode("b", "http://127.0.0.1/b.mp3", null, 0);
        startService();
        FragmentActivity screen = Components.activity(MediaPlayerActivity.class).setup().get();
        // The dialog opened with REQUEST_GLOBAL sets the app-wide speed under the tag "global".
        PlaybackSpeedDialog.newInstance(PlaybackSpeedDialog.REQUEST_GLOBAL)
                .show(screen.getSupportFragmentManager(), "global");
        chooseSpeed(screen, "global", 1.5f);
        assertEquals(1.5f, AppSetting.getGlobalSpeed(app), 0f);

        queue(a, b);
        // The episode queued after the change starts at the global 1.5x.
        NativeAudioPlayer player = (NativeAudioPlayer) service.getCurrentPlayer();
        assertEquals(1.5f, player.getCurrentSpeed(), 0f);
        screen.findViewById(R.id.speed_control_button).performClick();
        // The per-episode dialog opened from the player screen is found under its class's simple
        // name.
        chooseSpeed(screen, PlaybackSpeedDialog.class.getSimpleName(), 2.0f);
        assertEquals(2.0f, player.getCurrentSpeed(), 0f);
        // The episode's own speed is stored in PLAYBACK_SPEED, reading 2 for 2.0x.
        assertEquals(2, episodeInt("a", "PLAYBACK_SPEED"));

        // Through MPG123 and Sonic at 2x, half of the 24000 samples (2 bytes each) reach the track.
        AtomicInteger written = new AtomicInteger();
        // Sums the bytes written to every AudioTrack while the episode plays.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        startCommand(AudioPlayerService.PLAY, null);
        // LISTENED becoming 1 marks the end of playback, so every write has been counted.
        Wait.until(() -> episodeInt("a", "LISTENED") == 1);
        ShadowAudioTrack.removeAudioDataListener(listener);
        // The tolerance of 2400 bytes is 10% of the expected 24000.
        assertEquals(24000, written.get(), 2400);
    }

    @Test
    public void j21_nativePlayerResumesWhereItWasPaused() throws Exception {
        AppSetting.setSpeedControlSetting(app, true);
        // About 1100 s of audio: the tone 700 times over.
        ByteArrayOutputStream tones = new ByteArrayOutputStream();
        // 699 copies here, plus the one copyTone appends, gives 700 tones.
        for (int i = 0; i < 699; i++) {
            tones.write(Files.readAllBytes(new File(getClass().getResource("/tone.mp3").toURI()).toPath()));
        }
        Episode a = episode("a", null, copyTone("long.mp3", tones.toByteArray()), 0);
        startService();
        queue(a);
        NativeAudioPlayer player = (NativeAudioPlayer) service.getCurrentPlayer();
        // Writing to the track pauses at the first second; once resumed, the first write notes
        // the position.
        AtomicBoolean resumed = new AtomicBoolean();
        AtomicInteger resumedAt = new AtomicInteger(-1);
        // Before the resume, writes pause once the position reaches 1000 ms. After it, the first
        // write records the position, and every write pauses again.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            if (resumed.get()) {
                resumedAt.compareAndSet(-1, player.getTrackCurrentTime());
            }
            if (resumed.get() || player.getTrackCurrentTime() >= 1000) {
                player.pausePlayback();
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            startCommand(AudioPlayerService.PLAY, null);
            Wait.until(() -> {
                settle();
                // The pause at 1000 ms must be saved before the test resumes.
                return episodeInt("a", "PAUSED_POSITION") == 1000;
            });
            resumed.set(true);
            startCommand(AudioPlayerService.PLAY, null);
            Wait.until(() -> resumedAt.get() >= 0 && !player.isPlaying());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        // Resuming continues from exactly the saved 1000 ms.
        assertEquals(1000, resumedAt.get());
    }

    @Test
    public void j23_widgetShowsTheEpisodeControlsPlaybackAndOpensThePlayer() throws Exception {
        Episode a = episode("a", "http://127.0.0.1/a.mp3", null, 0);
        startService();
        queue(a);
        startCommand(AudioPlayerService.PLAY, null);
        // A fake medium widget is created so WidgetUtil has an instance to update.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PlayerWidget.class, R.layout.widget_medium);
        WidgetUtil.updateWidget(app);
        Wait.until(() -> a.getTitle().equals(((TextView) widget(id).findViewById(R.id.titleLabel)).getText().toString()));

        widget(id).findViewById(R.id.pauseButton).performClick();
        settle();
        assertTrue(service.getCurrentPlayer().isPaused());
        // Tapping the body opens HomeActivity with KEY_SHOULD_EXPAND set to true.
        widget(id).findViewById(R.id.widgetContainer).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("KEY_SHOULD_EXPAND", false));
    }

    @Test
    @Config(shadows = ShadowId3Retriever.class)
    public void j32_embeddedCoverShownInTheNotification() throws Exception {
        AppSetting.setUseDefaultNotificationStyle(app, false);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7-by-3 image; its width of 7 is what identifies it in the notification.
        ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // ID3v2.3 tag with one APIC frame: encoding 0, "image/png", front cover (3), no description.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(("\0image/png\0\3\0").getBytes("ISO-8859-1"));
        frame.write(png.toByteArray());
        // The tag size counts the 10-byte frame header plus the frame payload.
        int size = frame.size(), tag = size + 10;
        ByteArrayOutputStream id3 = new ByteArrayOutputStream();
        // Tag header: "ID3", version 3.0, no flags, then the tag size as four 7-bit bytes. The
        // frame header follows: "APIC", a 4-byte big-endian size, and two zero flag bytes.
        id3.write(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (tag >> 21 & 127), (byte) (tag >> 14 & 127),
                (byte) (tag >> 7 & 127), (byte) (tag & 127), 'A', 'P', 'I', 'C',
                (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0});
        frame.writeTo(id3);
        // The tag is placed before the tone, so it starts at byte 0 of the file.
        Episode a = episode("a", null, copyTone("art.mp3", id3.toByteArray()), 0);
        startService();
        queue(a);
        startCommand(AudioPlayerService.PLAY, null);

        Wait.until(() -> {
            Notification n = notification();
            // Inflates the notification's remote layout to read the image actually shown.
            ImageView art = n == null ? null : n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.imageArt);
            return art != null && art.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 7;
        });
    }

    /** The device's retriever reads the APIC frame of an ID3v2.3 tag; Robolectric's has no parser. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowId3Retriever extends ShadowMediaMetadataRetriever {
        /**
         * Set by setDataSource and read back by getEmbeddedPicture.
         */
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture() throws Exception {
            byte[] file = Files.readAllBytes(new File(path).toPath());
            // Only a tag starting with 'I' whose first frame id starts with 'A' at offset 10 is
            // read; anything else returns null.
            if (file[0] != 'I' || file[10] != 'A') {
                return null;
            }
            // Frame size from bytes 14 to 17, big-endian.
            int size = (file[14] & 255) << 24 | (file[15] & 255) << 16 | (file[16] & 255) << 8 | (file[17] & 255);
            // 20 bytes of tag and frame headers plus the 13-byte prefix puts the image at offset
            // 33.
            int data = 20 + "\0image/png\0\3\0".length();
            // Copies from the image start to the end of the frame, which is 20 + size.
            return java.util.Arrays.copyOfRange(file, data, 20 + size);
        }
    }

    private void chooseSpeed(FragmentActivity screen, String tag, float speed) {
        // show() commits the dialog asynchronously, so the looper is drained before the fragment
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PlaybackSpeedDialog dialog = (PlaybackSpeedDialog) screen.getSupportFragmentManager().findFragmentByTag(tag);
        ((SeekBar) dialog.getDialog().findViewById(R.id.interval_seek)).setProgress(ConverterUtils.floatToInt(speed));
        dialog.getDialog().findViewById(R.id.positive_button).performClick();
        // Runs whatever the positive button posted, so the new speed is applied before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an episode, registers media info for it and inserts it, so both the provider and the
     * shadowed player know it.
     */
    private Episode episode(String id, String link, File file, int pausedAt) {
        Episode e = new Episode();
        e.setId(id);
        e.setTitle("Episode " + id);
        e.setFeedID("feed");
        e.setFeedName("Feed");
        e.setType("audio/mpeg");
        e.setPublishDate("Mon, 14 Dec 2026 10:00:00 GMT");
        e.setPausedAt(pausedAt);
        e.setDescription("Notes");
        // A downloaded episode still gets a link built from its id, since some screens use the
        // link.
        e.setLink(file != null ? "http://127.0.0.1/" + id : link);
        if (file != null) {
            e.setFilePath(file.getPath());
            e.setDownloaded(true);
            e.setDownloadStatus(3);
            // 600000 ms of media with no prepare delay. It is registered under both the bare path
            // and the file URI, so either data-source form resolves.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, file != null ? Uri.fromFile(file) : Uri.parse(link)),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        app.getContentResolver().insert(FeedsContract.URI_EPISODES_TABLE, e.toContentValues());
        return e;
    }

    private File copyTone(String name, byte[] prefix) throws Exception {
        // Written under the app's files directory, with the prefix bytes placed before the tone.
        File file = new File(app.getFilesDir(), name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(prefix);
        out.write(Files.readAllBytes(new File(getClass().getResource("/tone.mp3").toURI()).toPath()));
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /** Queues episodes as the add-to-queue actions do; the service prepares the current one. */
    private void queue(Episode... episodes) {
        for (Episode e : episodes) {
            PlayQueueManager.getInstance().add(app, e, false);
        }
        // Settling lets the service prepare the new current episode before the test goes on.
        settle();
    }

    private void startService() {
        controller = Robolectric.buildService(AudioPlayerService.class);
        // Binds the controller's binder, so bindService calls from screens reach this service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), controller.get().onBind(null));
        service = Components.create(controller).get();
        settle();
    }

    private void startCommand(String action, Intent extras) {
        Intent intent = extras != null ? extras : new Intent();
        // The caller's intent is reused, so its extras go along with the class and action set
        // here.
        controller.withIntent(intent.setClass(app, AudioPlayerService.class).setAction(action)).startCommand(0, 0);
        settle();
    }

    /** Hands the intents the screens sent with startService to the running service. */
    private void deliverServiceIntents() {
        // Drains the main looper first, so clicks that post their work have sent their intents.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            controller.withIntent(intent).startCommand(0, 0);
            settle();
        }
    }

    /** Lets the playback thread, the queue cache thread and the main looper finish their work. */
    private void settle() {
        // Four rounds, because work on one looper can post more work onto another, and a single
        // pass could leave it waiting.
        for (int i = 0; i < 4; i++) {
            shadowOf(service.getPlaybackHandler().getLooper()).idle();
            shadowOf(service.getQueueCacheHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Notification notification() {
        // Reads the notification posted under id 1987, the same id the foreground check uses.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1987);
    }

    private View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private static Intent mediaKey(int action, int code, long time) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(time, time, action, code, 0));
    }

    private int episodeInt(String id, String column) {
        try (Cursor c = app.getContentResolver().query(FeedsContract.URI_EPISODES_TABLE, null,
                "ID=?", new String[]{id}, null)) {
            // Returns the named integer column from the episode row whose ID matches.
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow(column));
        }
    }

}
