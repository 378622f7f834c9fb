/*
 * Drives an AudioPlayerService through one full cast round trip. It puts one episode in the
 * PlayQueueManager and starts local playback, then opens a session through CastContext's
 * SessionManager. It checks the RemoteMediaClient's media, playing, paused and position state
 * against the service's current player. It then ends the session, checks that local playback
 * resumes at the cast position, and finally casts again while paused and moves the queue on.
 */
package com.brisarix.zcast.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.brisarix.zcast.Components;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.playback.CompatAudioPlayer;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.playback.PlaybackJobsTest;
import com.brisarix.zcast.services.AudioPlayerService;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * A cast session opened through the Cast stand-in moves the service's playback to a CastPlayer
 * that drives the session's RemoteMediaClient; ending the session hands playback back to a local
 * CompatAudioPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class CastPlayerTest {

    @After
    public void tearDown() {
        // Destroys the service and ends its playback and queue threads.
        Components.destroyAll();
    }

    @Test
    public void castSessionTakesOverPlaybackAndHandsItBack() {
        // Created through Components, so tearDown destroys it and ends its threads.
        ServiceController<AudioPlayerService> controller = Components.create(Robolectric.buildService(AudioPlayerService.class));
        AudioPlayerService service = controller.get();
        // onCreate restores the saved queue on the playback thread; let that finish first.
        shadowOf(service.getPlaybackHandler().getLooper()).idle();
        // The main looper is idled too, for results the playback thread posts back.
        shadowOf(Looper.getMainLooper()).idle();

        Episode episode = new Episode();
        episode.setId("cast-test-episode");
        episode.setTitle("Cast test");
        // As read from the provider: an author, no feed name.
        episode.setAuthor("Cast author");
        episode.setLink("http://127.0.0.1/cast-test.mp3");
        // Ten minutes, the same as the 600000 ms duration in the media info below.
        episode.setTotalDurationMillis(600000);
        // The local player buffers this stream: preparing takes 10 s, which never pass here.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(episode.getLink())),
                new ShadowMediaPlayer.MediaInfo(600000, 10000));
        PlayQueueManager queue = PlayQueueManager.getInstance();
        // The shared queue is emptied so that this episode is its only item, at index 0.
        queue.getPlayList().clear();
        queue.getPlayList().add(episode);
        queue.setCurrent(0);

        // Preparation never completes without idling, so the local player stays in buffering.
        service.playNext();
        assertTrue(service.getCurrentPlayer() instanceof CompatAudioPlayer);
        assertEquals(AudioPlayerService.MEDIA_BUFFERING, service.getCurrentPlayer().getStatus());

        // The test's own call stands in for a cast device connecting.
        SessionManager sessionManager = CastContext.getSharedInstance(service).getSessionManager();
        // Starting the session switches the current player at once; the media loaded on the client
        // carries the episode link as content id and the author as artist.
        CastSession session = sessionManager.startSession();
        RemoteMediaClient client = session.getRemoteMediaClient();
        assertTrue(service.getCurrentPlayer() instanceof CastPlayer);
        assertEquals(episode.getLink(), client.getMediaInfo().getContentId());
        assertEquals("Cast author", client.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_ARTIST));
        // The media is loaded without starting playback.
        assertFalse(client.isPlaying());

        service.play();
        assertTrue(client.isPlaying());
        assertEquals(AudioPlayerService.MEDIA_PLAYING, service.getCurrentPlayer().getStatus());

        service.pause();
        assertTrue(client.isPaused());
        assertEquals(AudioPlayerService.MEDIA_PAUSED, service.getCurrentPlayer().getStatus());

        // The position is set directly on the player, then seekForward adds 15000 ms: 60000 +
        // 15000 = 75000. Both the client and the player report that value.
        service.getCurrentPlayer().seekTo(60000);
        service.seekForward(); // 15 s by default
        assertEquals(75000, client.getApproximateStreamPosition());
        assertEquals(75000, service.getCurrentPlayer().getTrackCurrentTime());

        // true stops casting; the handback keeps the same episode, and the client has no media
        // session afterwards.
        sessionManager.endCurrentSession(true);
        assertTrue(service.getCurrentPlayer() instanceof CompatAudioPlayer);
        assertEquals(episode, service.getCurrentPlayer().getCurrentEpisode());
        assertFalse(client.hasMediaSession());
        // Played on locally, the stream resumes where the cast device was once it is prepared.
        service.play();
        // Advancing 10 s completes the 10000 ms preparation delay set above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(service.getCurrentPlayer().isPlaying());
        // Local playback resumes at the position the cast session had reached.
        assertEquals(75000, service.getCurrentPlayer().getTrackCurrentTime());

        // Cast again, paused: moving the queue on without play-now only loads the next episode.
        RemoteMediaClient again = sessionManager.startSession().getRemoteMediaClient();
        service.pause();
        Episode next = new Episode();
        next.setId("cast-test-next");
        next.setLink("http://127.0.0.1/cast-next.mp3");
        queue.getPlayList().add(next);
        // updateNowPlaying changes the current item by id. Idling both loopers lets that change
        // reach the CastPlayer, which loads the new link without playing it.
        queue.updateNowPlaying(next.getId());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.getPlaybackHandler().getLooper()).idle();
        assertEquals(next.getLink(), again.getMediaInfo().getContentId());
        assertFalse(again.isPlaying());
    }
}
