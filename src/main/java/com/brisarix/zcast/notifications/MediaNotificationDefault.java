/*
 * Shows the media playback notification with rewind, play/pause and fast-forward actions, building
 * it off the main thread in an AsyncTask. The constructor and every update call start a fresh
 * task, cancelling any running one. The task builds the notification, posts it under a fixed id
 * and reports it to the listener. Without cached artwork it first posts a text-only version, then
 * downloads the cover through Glide, picks a color from its palette and posts again. The outer
 * object keeps the last published bitmap, episode and color so a later update for the same episode
 * can skip the download, and the action PendingIntents are held in static fields shared by every
 * instance.
 */
package com.brisarix.zcast.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.playback.AudioPlayer;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.receivers.AudioServiceCommandReceiver;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.ui.activities.HomeActivity;
import com.brisarix.zcast.utilities.Logger;

public class MediaNotificationDefault extends AbsNotification {

  public static final String TAG = MediaNotificationDefault.class.getSimpleName();

  /**
   * The task most recently started; it is replaced on every update because an AsyncTask can be
   * executed only once.
   */
  private NotificationUpdateTask mNotificationUpdateTask;
  /**
   * Filled by the task through the setters below once a downloaded bitmap has been posted, and
   * read by update to skip a second download for that episode.
   */
  private Bitmap mLastBitmap;
  private Episode mLastEpisode;
  private int mLastNotificationColor;

  private static final int MEDIA_NOTIFY_ID = 1987;

  /**
   * Created lazily in initBuilder on the first build and reused by every later build and instance.
   */
  private static PendingIntent mPauseIntent;
  private static PendingIntent mPlayIntent;
  private static PendingIntent mPreviousIntent;
  private static PendingIntent mNextIntent;
  private static PendingIntent mStopIntent;

  public MediaNotificationDefault (MediaSessionCompat mediaSession,
                                   Episode episode, NotificationListener listener) {
    mNotificationUpdateTask = new NotificationUpdateTask (mediaSession, episode, listener, this);
    mNotificationUpdateTask.execute ();
  }

  @Override
  public synchronized void update (MediaSessionCompat mediaSession,
                                   Episode episode, NotificationListener listener) {
    try {
      if (mNotificationUpdateTask == null) {
        mNotificationUpdateTask = new NotificationUpdateTask (mediaSession, episode, listener, this);
        mNotificationUpdateTask.execute ();
      } else {
        // Asks the running task to stop, interrupting its thread, which can end a blocking artwork
        // download before the replacement task starts.
        mNotificationUpdateTask.cancel (true);
        mNotificationUpdateTask = new NotificationUpdateTask (mediaSession, episode, listener, this);
        // Reuse the artwork and color already fetched for the same episode
        if (mLastEpisode != null && mLastEpisode.getId ().equals (episode.getId ()) && mLastBitmap != null && !mLastBitmap.isRecycled ()) {
          // With a bitmap preset, doInBackground posts the colored notification in one pass and
          // never calls fetchArtWork.
          mNotificationUpdateTask.setBitmap (mLastBitmap);
          mNotificationUpdateTask.setNotificationColor (mLastNotificationColor);
        }
        mNotificationUpdateTask.execute ();
      }
    } catch (Exception ex) {
      ex.printStackTrace ();
    }
  }

  public void setLastBitmap (Bitmap lastBitmap) {
    mLastBitmap = lastBitmap;
  }

  public void setLastEpisode (Episode lastEpisode) {
    mLastEpisode = lastEpisode;
  }

  public void setLastNotificationColor (int lastNotificationColor) {
    mLastNotificationColor = lastNotificationColor;
  }

  /**
   * Any exception, such as a null now-playing player, falls back to MEDIA_STOPPED, so callers
   * always get a status.
   */
  private static int tryToGetMediaStatus () {
    int status;
    try {
      status = PlayQueueManager.getInstance ().getNowPlaying ().getStatus ();
    } catch (Exception ex) {
      ex.printStackTrace ();
      status = AudioPlayerService.MEDIA_STOPPED;
    }
    return status;
  }

  /**
   * Returns the status it read so initBuilder can choose the content text without asking again.
   * Because && binds tighter than ||, buffering shows Pause even when there is no player.
   */
  private static int addPlayPauseAction (NotificationCompat.Builder builder) {

    int mediaStatus = tryToGetMediaStatus ();

    AudioPlayer audioPlayer = PlayQueueManager.getInstance ().getNowPlaying ();
    String label;
    int drawableIcon;
    PendingIntent pendingInt;
    if (audioPlayer != null && audioPlayer.isPlaying () || mediaStatus == AudioPlayerService.MEDIA_BUFFERING) {
      label = "Pause";
      drawableIcon = R.drawable.ic_pause_white_24dp;
      pendingInt = mPauseIntent;
    } else {
      label = "Play";
      drawableIcon = R.drawable.ic_play_arrow_white_24dp;
      pendingInt = mPlayIntent;
    }

    builder.addAction (new NotificationCompat.Action (drawableIcon, label, pendingInt));

    return mediaStatus;
  }

  /**
   * Rebuilt on each build; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request
   * code 0 so the new extra is delivered.
   */
  private static PendingIntent getActivityPendingIntent () {
    Intent startHomeActivity = new Intent (CastBack.getInstance (), HomeActivity.class);
    startHomeActivity.putExtra ("KEY_SHOULD_EXPAND", true);
    startHomeActivity.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity (CastBack.getInstance (), 0, startHomeActivity,
                                      PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static PendingIntent getMediaPendingIntent (String action) {
    return AudioServiceCommandReceiver.getPendingIntentFor (CastBack.getInstance (), action);
  }

  /**
   * Builds and posts the notification for one episode; mBitmap and mNotificationColor come either
   * from the outer cache or from fetchArtWork.
   */
  private static class NotificationUpdateTask extends AsyncTask <Boolean, Void, Void> {

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat mNotificationManager;
    private MediaSessionCompat mMediaSessionCompat;
    private Episode mEpisode;
    private NotificationListener mNotificationListener;
    private Bitmap mBitmap;
    private int mNotificationColor;
    private MediaNotificationDefault mMediaNotificationDefault;

    public NotificationUpdateTask (MediaSessionCompat mediaSessionCompat, Episode episode,
                                   NotificationListener listener, MediaNotificationDefault mediaNotificationDefault) {
      mEpisode = episode;
      mMediaSessionCompat = mediaSessionCompat;
      mNotificationListener = listener;
      // Stays zero until a color is set from the cache or from the palette.
      mNotificationColor = 0;
      mMediaNotificationDefault = mediaNotificationDefault;
    }

    public void setEpisode (Episode episode) {
      mEpisode = episode;
    }

    public void setBitmap (Bitmap bitmap) {
      mBitmap = bitmap;
    }

    public void setNotificationColor (int notificationColor) {
      mNotificationColor = notificationColor;
    }

    @Override
    protected Void doInBackground (Boolean... booleans) {
      try {
        mNotificationManager =
            NotificationManagerCompat.from (CastBack.getInstance ());

        initBuilder ();

        // The bitmap is only set before this point when update copied it from the cache.
        if (mBitmap != null && !mBitmap.isRecycled ()) {
          notificationBuilder.setLargeIcon (mBitmap);
          notificationBuilder.setColorized (true);
          notificationBuilder.setColor (mNotificationColor);
          Notification notification = notificationBuilder.build ();
          mNotificationManager.notify (MEDIA_NOTIFY_ID, notification);
          mNotificationListener.onNotificationPublished (mEpisode, notification, MEDIA_NOTIFY_ID);
        } else {
          Notification notification = notificationBuilder.build ();
          mNotificationManager.notify (MEDIA_NOTIFY_ID, notification);
          mNotificationListener.onNotificationPublished (mEpisode, notification, MEDIA_NOTIFY_ID);
          // The status is read again here so the artwork choice follows the current player state;
          // the second post uses the same id and replaces the text-only one.
          fetchArtWork (tryToGetMediaStatus ());
        }
      } catch (Exception e) {
        e.printStackTrace ();
      }
      return null;
    }

    /**
     * A new builder is made on every call, so no actions or colors carry over from a previous
     * build.
     */
    private void initBuilder () {
      if (mPauseIntent == null) {
        mPauseIntent = getMediaPendingIntent ("com.brisarix.zcast.PAUSE");
      }

      if (mPlayIntent == null) {
        mPlayIntent = getMediaPendingIntent ("com.brisarix.zcast.PLAY");
      }

      if (mPreviousIntent == null) {
        mPreviousIntent = getMediaPendingIntent ("com.brisarix.zcast.REWIND");
      }

      if (mNextIntent == null) {
        mNextIntent = getMediaPendingIntent ("com.brisarix.zcast.FORWARD");
      }

      if (mStopIntent == null) {
        mStopIntent = getMediaPendingIntent ("com.brisarix.zcast.STOP_PLAYBACK");
      }

      notificationBuilder = new NotificationCompat.Builder (CastBack.getInstance (),
                                                            "media_control_channel");

      notificationBuilder.addAction (R.drawable.ic_fast_rewind_black_24dp, "Rewind",
                                     mPreviousIntent);

      // These indices follow the order of the addAction calls (rewind 0, play/pause 1, fast
      // forward 2), so reordering the actions means changing them too.
      int actionIndex = 1;
      int actionPreviousIndex = 0, actionNextIndex = 2;

      int mediaStatus = addPlayPauseAction (notificationBuilder);

      notificationBuilder.addAction (R.drawable.ic_fast_forward_black_24dp, "Fast Forward", mNextIntent);

      // Channels are required from Android O on; the id is also passed to the builder constructor
      // above.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        notificationBuilder.setChannelId ("media_control_channel");
      }

      // While buffering the text reads "Buffering..." instead of the episode's getBy value; the
      // large icon is cleared here and set afterwards by the caller.
      notificationBuilder.setStyle (new android.support.v4.media.app.NotificationCompat.MediaStyle ()
                                        .setShowActionsInCompactView (actionPreviousIndex, actionIndex, actionNextIndex))
                         .setSmallIcon (R.drawable.ic_stat_notification)
                         .setVisibility (NotificationCompat.VISIBILITY_PUBLIC)
                         .setShowWhen (false)
                         .setContentIntent (getActivityPendingIntent ())
                         .setDeleteIntent (mStopIntent)
                         .setContentTitle (mEpisode.getTitle ())
                         .setColorized (true)
                         .setVisibility (NotificationCompat.VISIBILITY_PUBLIC)
                         .setContentText (mediaStatus == AudioPlayerService.MEDIA_BUFFERING ? "Buffering..." : mEpisode.getBy ())
                         .setLargeIcon (null);
    }

    /**
     * Blocks the background thread until Glide returns a 400×400 bitmap: the episode image while
     * buffering, otherwise the audio file cover.
     */
    private void fetchArtWork (int mediaStatus) {
      try {
        FutureTarget <Bitmap> target = Glide.with (CastBack.getInstance ())
                             .load (mediaStatus == AudioPlayerService.MEDIA_BUFFERING ? mEpisode.getImage () : mEpisode.getAudioFileCover ())
                             .asBitmap ()
                             .into (400, 400);
        Bitmap bitmap = target.get ();
        if (bitmap != null) {
          mBitmap = bitmap;
          boolean isNotificationPublished = false;
          AudioPlayer audioPlayer = PlayQueueManager.getInstance ().getNowPlaying ();
          Episode audioPlayerEpisode;
          // The download is used only if the player's current episode still has the same id, so a
          // late result for an earlier episode does not replace the current notification.
          if (audioPlayer != null && (audioPlayerEpisode = audioPlayer.getCurrentEpisode ()) != null && audioPlayerEpisode.getId ().equals (mEpisode.getId ())) {
            notificationBuilder.setLargeIcon (bitmap);
            Palette palette = Palette.from (bitmap).generate ();
            // The accent color is the fallback; the first swatch found, in the order vibrant,
            // muted, dark vibrant, dark muted, light vibrant, light muted, overrides it.
            mNotificationColor = AppSetting.getAccentColor (CastBack.getInstance ());
            if (palette.getVibrantSwatch () != null) {
              mNotificationColor = palette.getVibrantSwatch ().getRgb ();
              Logger.d (TAG, "getVibrantSwatch");
            } else if (palette.getMutedSwatch () != null) {
              Logger.d (TAG, "getMutedSwatch");
              mNotificationColor = palette.getMutedSwatch ().getRgb ();
            } else if (palette.getDarkVibrantSwatch () != null) {
              Logger.d (TAG, "getDarkVibrantSwatch");
              mNotificationColor = palette.getDarkVibrantSwatch ().getRgb ();
            } else if (palette.getDarkMutedSwatch () != null) {
              Logger.d (TAG, "getDarkMutedSwatch");
              mNotificationColor = palette.getDarkMutedSwatch ().getRgb ();
            } else if (palette.getLightVibrantSwatch () != null) {
              Logger.d (TAG, "getLightVibrantSwatch");
              mNotificationColor = palette.getLightVibrantSwatch ().getRgb ();
            } else if (palette.getLightMutedSwatch () != null) {
              Logger.d (TAG, "getLightMutedSwatch");
              mNotificationColor = palette.getLightMutedSwatch ().getRgb ();
            }
            if (mMediaNotificationDefault != null) {
              mMediaNotificationDefault.setLastNotificationColor (mNotificationColor);
            }
            notificationBuilder.setColor (mNotificationColor);
            Notification notification = notificationBuilder.build ();
            mNotificationManager.notify (MEDIA_NOTIFY_ID, notification);
            mNotificationListener.onNotificationPublished (mEpisode, notification, MEDIA_NOTIFY_ID);
            Logger.d (TAG, "Notification published after artwork fetch.");
            isNotificationPublished = true;
            if (mMediaNotificationDefault != null) {
              // Only a published bitmap is kept, together with its episode.
              mMediaNotificationDefault.setLastBitmap (mBitmap);
              mMediaNotificationDefault.setLastEpisode (mEpisode);
            }
          }
          if (!isNotificationPublished) {
            // The bitmap was never attached to a posted notification, so it is released here. Glide
            // owns it and may hand it out again from its cache, so it goes back to Glide.
            target.clear ();
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace ();
      } catch (OutOfMemoryError ex) {
        ex.printStackTrace ();
      }
    }
  }
}
