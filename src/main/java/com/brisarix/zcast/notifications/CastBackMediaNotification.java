/*
 * Builds and republishes the ongoing media-control notification for the playing episode. Each
 * update cancels the previous NotificationUpdateTask and starts a new one. On a background thread,
 * that task publishes a notification with custom small and expanded layouts. If no artwork is at
 * hand, it loads the episode image with Glide, picks a tint with Palette and publishes again under
 * the same id. The outer object keeps the last bitmap, colour and episode, so a later update for
 * the same episode reuses them instead of fetching again.
 */
package com.brisarix.zcast.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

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
import com.brisarix.zcast.utilities.ColorUtils;
import com.brisarix.zcast.utilities.Logger;

public class CastBackMediaNotification extends AbsNotification {

    public static final String TAG = CastBackMediaNotification.class.getSimpleName();

    /**
     * Every publish uses this one id, so each notify replaces the previous media notification
     * instead of adding another.
     */
    private static final int MEDIA_NOTIFY_ID = 1987;

    /**
     * Created lazily during doInBackground, then shared by every task and every instance for the
     * life of the process.
     */
    private static PendingIntent mStopIntent;
    private static PendingIntent mNextIntent;
    private static PendingIntent mPreviousIntent;
    private static PendingIntent mPlayIntent;
    private static PendingIntent mPauseIntent;
    private static PendingIntent sActivityPendingIntent;
    /**
     * The task started most recently; update cancels it before starting the next.
     */
    private NotificationUpdateTask mNotificationUpdateTask;

    /**
     * Artwork, tint and episode from the last publish that included artwork. update copies the
     * bitmap and colour into the next task only when the episode id matches mLastEpisode.
     */
    private Bitmap mLastBitmap;
    private int mLastNotificationColor;
    private Episode mLastEpisode;

    /**
     * One build-and-publish pass for a single episode. update creates a new task for each pass, so
     * its fields start empty apart from what update injects through setBitmap and
     * setNotificationColor.
     */
    private static class NotificationUpdateTask extends AsyncTask<Boolean, Void, Void> {

        private NotificationManagerCompat mNotificationManager;
        private Bitmap mBitmap;
        private RemoteViews mBigMediaRV;
        private RemoteViews mSmallMediaRV;
        private Episode mEpisode;

        /**
         * Read from the player at the start of doInBackground; together with the status, it
         * decides whether the play or the pause button is shown.
         */
        private boolean mIsPlaying;

        private NotificationCompat.Builder mMediaBuilder;

        /**
         * Starts at 0 and is applied to the builder only when artwork is shown with it.
         */
        private int mNotificationColor;

        /**
         * Back-reference used to record the last bitmap, colour and episode once a notification
         * with artwork is published.
         */
        private CastBackMediaNotification mMediaNotification;

        private NotificationListener mNotificationListener;

        public NotificationUpdateTask(Episode episode, NotificationListener listener, CastBackMediaNotification mediaNotification) {
            this.mEpisode = episode;
            mNotificationListener = listener;
            this.mNotificationColor = 0;
            this.mMediaNotification = mediaNotification;
        }

        public void setEpisode(Episode episode) {
            this.mEpisode = episode;
        }

        public void setBitmap(Bitmap bitmap) {
            this.mBitmap = bitmap;
        }

        public void setNotificationColor(int notificationColor) {
            this.mNotificationColor = notificationColor;
        }

        // Falls back to status 11 when no player status is available; 12 means buffering.
        private static int tryToGetMediaStatus() {
            // A null now-playing player throws inside the try; the exception is caught, so the
            // initial stopped value is returned.
            int status = AudioPlayerService.MEDIA_STOPPED;
            try {
                status = PlayQueueManager.getInstance().getNowPlaying().getStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected Void doInBackground(Boolean... aBoolean) {
            // The Boolean arguments are ignored. All work, including the blocking artwork load,
            // runs here on the AsyncTask worker thread. Any exception is printed and ends the pass
            // without being rethrown.
            try {

                mIsPlaying = false;
                AudioPlayer nowPlaying = PlayQueueManager.getInstance().getNowPlaying();
                if (nowPlaying != null && nowPlaying.isPlaying()) {
                    mIsPlaying = true;
                }

                mNotificationManager = NotificationManagerCompat.from(CastBack.getInstance());

                // The intents must exist before initMediaBuilder runs, because the builder
                // captures sActivityPendingIntent as its content intent and mStopIntent as its
                // delete intent. Dismissing the notification therefore sends the stop action.
                if (mPauseIntent == null) {
                    mPauseIntent = getMediaPendingIntent("com.brisarix.zcast.PAUSE");
                }
                if (mPlayIntent == null) {
                    mPlayIntent = getMediaPendingIntent("com.brisarix.zcast.PLAY");
                }
                if (mPreviousIntent == null) {
                    mPreviousIntent = getMediaPendingIntent("com.brisarix.zcast.REWIND");
                }
                if (mNextIntent == null) {
                    mNextIntent = getMediaPendingIntent("com.brisarix.zcast.FORWARD");
                }
                if (mStopIntent == null) {
                    mStopIntent = getMediaPendingIntent("com.brisarix.zcast.STOP_PLAYBACK");
                }
                if (sActivityPendingIntent == null) {
                    sActivityPendingIntent = getActivityPendingIntent();
                }
                // A new task has no builder yet, so each pass builds one here.
                if (mMediaBuilder == null) {
                    mMediaBuilder = initMediaBuilder();
                }

                int status = tryToGetMediaStatus();
                // While buffering, the reused bitmap is dropped so the episode image gets fetched.
                // It belongs to Glide's cache, so it is let go but not recycled.
                if (status == AudioPlayerService.MEDIA_BUFFERING && mBitmap != null && !mBitmap.isRecycled()) {
                    mBitmap = null;
                }
                // Both layouts are rebuilt and given identical intents, button state and text, so
                // the collapsed and expanded views agree.
                mSmallMediaRV = initSmallViews();
                setPendingIntents(mSmallMediaRV);
                mBigMediaRV = initExpandedViews();
                setPendingIntents(mBigMediaRV);
                configPlayPauseButton(mSmallMediaRV, status);
                configPlayPauseButton(mBigMediaRV, status);
                setupContentDescription(mSmallMediaRV, status);
                setupContentDescription(mBigMediaRV, status);

                mMediaBuilder.setCustomContentView(mSmallMediaRV);
                mMediaBuilder.setCustomBigContentView(mBigMediaRV);

                // With a usable bitmap handed over by update, the notification is published once,
                // with art and tint. Otherwise it is published with text only first, and
                // fetchArtWork publishes again once the image has loaded.
                if (mBitmap != null && !mBitmap.isRecycled()) {

                    mSmallMediaRV.setImageViewBitmap(R.id.imageArt, mBitmap);
                    mSmallMediaRV.setImageViewBitmap(R.id.mini_imageArt, mBitmap);

                    mBigMediaRV.setImageViewBitmap(R.id.imageArt, mBitmap);
                    mBigMediaRV.setImageViewBitmap(R.id.mini_imageArt, mBitmap);
                    mMediaBuilder.setColor(mNotificationColor);

                    Notification notification = mMediaBuilder.build();
                    mNotificationManager.notify(MEDIA_NOTIFY_ID, notification);
                    // The listener receives the same Notification object and id that were just
                    // posted.
                    mNotificationListener.onNotificationPublished(mEpisode, notification, MEDIA_NOTIFY_ID);
                } else {

                    Notification notification = mMediaBuilder.build();
                    mNotificationManager.notify(MEDIA_NOTIFY_ID, notification);
                    mNotificationListener.onNotificationPublished(mEpisode, notification, MEDIA_NOTIFY_ID);

                    fetchArtWork(status);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Ongoing and not auto-cancelled, so tapping it opens HomeActivity without removing it.
         * Public visibility shows the controls on the lock screen.
         */
        private NotificationCompat.Builder initMediaBuilder() {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(CastBack.getInstance(), CHANNEL_MEDIA_CONTROLS);
            builder.setSmallIcon(R.drawable.ic_stat_notification);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setContentIntent(sActivityPendingIntent);
            builder.setDeleteIntent(mStopIntent);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            return builder;
        }

        private RemoteViews initSmallViews() {
            return new RemoteViews(CastBack.getInstance().getPackageName(), getNotificationLayout(false));
        }

        private RemoteViews initExpandedViews() {
            return new RemoteViews(CastBack.getInstance().getPackageName(), getNotificationLayout(true));
        }

        /**
         * Collapsed and expanded views use separate layouts; both must contain every image, label
         * and button id that this class sets.
         */
        private int getNotificationLayout(boolean isExpanded) {
            if (isExpanded) {
                return R.layout.media_notification_expanded_new;
            } else {
                return R.layout.media_notification;
            }
        }

        /**
         * Each layout has both the play and the pause button wired; configPlayPauseButton then
         * hides one of them.
         */
        private void setPendingIntents(RemoteViews contentView) {
            contentView.setOnClickPendingIntent(R.id.playButton, mPlayIntent);
            contentView.setOnClickPendingIntent(R.id.pauseButton, mPauseIntent);
            contentView.setOnClickPendingIntent(R.id.forwardButton, mNextIntent);
            contentView.setOnClickPendingIntent(R.id.rewindButton, mPreviousIntent);
            contentView.setOnClickPendingIntent(R.id.closeButton, mStopIntent);
        }

        private void configPlayPauseButton(RemoteViews contentView, int status) {
            // Buffering counts as playing, so the pause button is shown while the player is still
            // loading.
            if (mIsPlaying || status == AudioPlayerService.MEDIA_BUFFERING) {
                contentView.setViewVisibility(R.id.playButton, View.GONE);
                contentView.setViewVisibility(R.id.pauseButton, View.VISIBLE);
            } else {
                Log.d(TAG, "Status is paused");

                contentView.setViewVisibility(R.id.pauseButton, View.GONE);
                contentView.setViewVisibility(R.id.playButton, View.VISIBLE);
            }
        }

        private void setupContentDescription(RemoteViews contentView, int status) {
            contentView.setTextViewText(R.id.titleLabel, mEpisode.getTitle());
            // While buffering, the second line shows Buffering... instead of the episode's getBy()
            // text.
            contentView.setTextViewText(R.id.infoLabel, (status == AudioPlayerService.MEDIA_BUFFERING)
                    ? "Buffering..." : mEpisode.getBy());
        }

        /**
         * Derives one foreground colour from the background through ColorUtils. It applies that
         * colour to both labels and as a colour filter on every control button. The container gets
         * the background colour itself.
         */
        private void updateTextColor(RemoteViews contentView, int notificationColor) {
            int txtColor = ColorUtils.getTextColorForBackground(notificationColor);
            contentView.setTextColor(R.id.titleLabel, txtColor);
            contentView.setTextColor(R.id.infoLabel, txtColor);
            contentView.setInt(R.id.notification_container, "setBackgroundColor", notificationColor);
            contentView.setInt(R.id.rewindButton, "setColorFilter", txtColor);
            contentView.setInt(R.id.playButton, "setColorFilter", txtColor);
            contentView.setInt(R.id.pauseButton, "setColorFilter", txtColor);
            contentView.setInt(R.id.forwardButton, "setColorFilter", txtColor);
            //Close button
            contentView.setInt(R.id.closeButton, "setColorFilter", txtColor);
        }

        /**
         * Blocks this worker thread on Glide until a 400x400 bitmap is ready, so it must not run
         * on the main thread.
         */
        private void fetchArtWork(int status) {
            Bitmap icon = null;
            FutureTarget<Bitmap> target = null;
            try {
                // Buffering loads getImage(), and any other status loads getAudioFileCover();
                // either value goes to Glide as a generic model.
                Object imageToLoadFromURL = (status == AudioPlayerService.MEDIA_BUFFERING)
                        ? mEpisode.getImage() : mEpisode.getAudioFileCover();
                target = Glide.with(CastBack.getInstance()).load(imageToLoadFromURL).asBitmap().into(400, 400);
                icon = target.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // If the chosen image fails or yields null, the bundled placeholder is loaded the
                // same way, so some art is still shown.
                if (icon == null) {
                    target = Glide.with(CastBack.getInstance()).load(R.drawable.feed_placeholder).asBitmap().into(400, 400);
                    icon = target.get();
                }
                if (icon != null) {
                    mBitmap = icon;

                    boolean isPublished = false;
                    AudioPlayer nowPlaying = PlayQueueManager.getInstance().getNowPlaying();
                    if (nowPlaying != null) {
                        Episode nowPlayingEpisode = nowPlaying.getCurrentEpisode();
                        if (nowPlayingEpisode != null) {
                            // Another episode may be playing by the time the image arrives. Art is
                            // applied and published only if the player's current episode id still
                            // matches this task's episode, so an older pass does not repaint the
                            // notification with the wrong art.
                            if (nowPlayingEpisode.getId().equals(mEpisode.getId())) {
                                //Update notification art
                                mSmallMediaRV.setImageViewBitmap(R.id.imageArt, mBitmap);
                                mSmallMediaRV.setImageViewBitmap(R.id.mini_imageArt, mBitmap);
                                mBigMediaRV.setImageViewBitmap(R.id.imageArt, mBitmap);
                                mBigMediaRV.setImageViewBitmap(R.id.mini_imageArt, mBitmap);
                                // Palette.generate runs synchronously here on the worker thread.
                                Palette palette = Palette.from(icon).generate();

                                // The accent colour stays if Palette finds no swatch. Otherwise,
                                // the first swatch present in the order vibrant, muted, dark
                                // vibrant, dark muted, light vibrant, light muted wins. For
                                // example, an image with no vibrant swatch but a muted one is
                                // tinted with the muted RGB.
                                int defaultNotificationColor = AppSetting.getAccentColor(CastBack.getInstance());
                                mNotificationColor = defaultNotificationColor;
                                if (palette.getVibrantSwatch() != null) {
                                    mNotificationColor = palette.getVibrantSwatch().getRgb();
                                    Logger.d(TAG, "getVibrantSwatch");
                                } else if (palette.getMutedSwatch() != null) {
                                    Logger.d(TAG, "getMutedSwatch");
                                    mNotificationColor = palette.getMutedSwatch().getRgb();
                                } else if (palette.getDarkVibrantSwatch() != null) {
                                    Logger.d(TAG, "getDarkVibrantSwatch");
                                    mNotificationColor = palette.getDarkVibrantSwatch().getRgb();
                                } else if (palette.getDarkMutedSwatch() != null) {
                                    Logger.d(TAG, "getDarkMutedSwatch");
                                    mNotificationColor = palette.getDarkMutedSwatch().getRgb();
                                } else if (palette.getLightVibrantSwatch() != null) {
                                    Logger.d(TAG, "getLightVibrantSwatch");
                                    mNotificationColor = palette.getLightVibrantSwatch().getRgb();
                                } else if (palette.getLightMutedSwatch() != null) {
                                    Logger.d(TAG, "getLightMutedSwatch");
                                    mNotificationColor = palette.getLightMutedSwatch().getRgb();
                                }

                                // The colour, bitmap and episode are recorded on the outer object
                                // so the next update for this episode can skip the fetch and reuse
                                // them.
                                if (mMediaNotification != null) {
                                    mMediaNotification.setLastNotificationColor(mNotificationColor);
                                }

                                mMediaBuilder.setColor(mNotificationColor);
                                Notification notification = mMediaBuilder.build();
                                mNotificationManager.notify(MEDIA_NOTIFY_ID, notification);
                                mNotificationListener.onNotificationPublished(mEpisode, notification, MEDIA_NOTIFY_ID);
                                Logger.d(TAG, "Notification published after artwork fetch.");
                                isPublished = true;
                                if (mMediaNotification != null) {
                                    mMediaNotification.setLastBitmap(mBitmap);
                                    mMediaNotification.setLastEpisode(mEpisode);
                                }
                            }
                        }
                    }

                    if (!isPublished) {
                        // An unshown bitmap is freed right away. Glide owns it and may hand it out
                        // again from its cache, so it goes back to Glide.
                        target.clear();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        /**
         * Renders a left-to-right gradient bitmap, 720x280 dp in size, from a base colour; returns
         * null if any step throws.
         */
        public static Bitmap getBackground(int baseColor, Context context) {
            Bitmap bitmap = null;
            try {
                // Both derived shades keep the base colour's alpha.
                int alpha = Color.alpha(baseColor);

                float hsv[] = new float[3];
                Color.colorToHSV(baseColor, hsv);
                // The value is lowered by 0.1 for the middle shade, then raised by 0.3 from there,
                // ending 0.2 above the base. Color.HSVToColor pins results outside 0..1. For a
                // base value of 0.5, the middle is 0.4 and the top is 0.7; for a base of 0.9, the
                // top is pinned to 1.
                hsv[2] -= .1;
                int middleColor = Color.HSVToColor(alpha, hsv);
                hsv[2] += 0.3;
                int topColor = Color.HSVToColor(alpha, hsv);

                // The gradient runs from the darker middle shade to the lighter top shade and
                // fades to transparent at the right edge.
                int[] colors = {middleColor, topColor, Color.TRANSPARENT};
                android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, colors);
                gd.setGradientType(android.graphics.drawable.GradientDrawable.LINEAR_GRADIENT);
                // The eight values are x and y radii for the four corners, here 4 px each.
                gd.setCornerRadii(new float[]{4, 4, 4, 4, 4, 4, 4, 4});
                float density = context.getResources().getDisplayMetrics().density;

                // Dimensions are scaled by screen density. At density 2, the bitmap is 1440x560
                // pixels in ARGB_8888, about 3.2 MB.
                bitmap = Bitmap.createBitmap(Math.round(720 * density), Math.round(280 * density), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                gd.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                gd.draw(canvas);
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }
            return bitmap;
        }

    }

    /**
     * Creating the object immediately starts the first pass for the given episode.
     */
    public CastBackMediaNotification(final Episode episode, final NotificationListener listener) {
        mNotificationUpdateTask = new NotificationUpdateTask(episode, listener, this);
        mNotificationUpdateTask.execute();
    }

    @Override
    public synchronized void update(MediaSessionCompat mediaSession, final Episode episode, final NotificationListener listener) {
        // The method is synchronized so concurrent calls do not interleave cancelling and
        // replacing the task. The old task is cancelled with interruption, which interrupts its
        // worker thread if it is running. A new task is then started.
        try {
            if (mNotificationUpdateTask == null) {
                mNotificationUpdateTask = new NotificationUpdateTask(episode, listener, this);
                mNotificationUpdateTask.execute();
            } else {
                mNotificationUpdateTask.cancel(true);
                mNotificationUpdateTask = new NotificationUpdateTask(episode, listener, this);
                // The last bitmap and colour are handed over only for the same episode id and a
                // non-recycled bitmap, so the new pass publishes with art at once. Otherwise it
                // starts without art and fetches it.
                if (mLastEpisode != null && mLastEpisode.getId().equals(episode.getId())) {

                    if (mLastBitmap != null && !mLastBitmap.isRecycled()) {
                        mNotificationUpdateTask.setBitmap(mLastBitmap);
                        mNotificationUpdateTask.setNotificationColor(mLastNotificationColor);
                    }

                }
                mNotificationUpdateTask.execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLastBitmap(Bitmap lastBitmap) {
        this.mLastBitmap = lastBitmap;
    }

    public void setLastEpisode(Episode lastEpisode) {
        this.mLastEpisode = lastEpisode;
    }

    public void setLastNotificationColor(int lastNotificationColor) {
        this.mLastNotificationColor = lastNotificationColor;
    }

    private static PendingIntent getMediaPendingIntent(String action) {
        // Delegates to AudioServiceCommandReceiver for the PendingIntent that carries the given
        // control action.
        return AudioServiceCommandReceiver.getPendingIntentFor(CastBack.getInstance(), action);
    }

    private static PendingIntent getActivityPendingIntent() {
        // Tapping the notification opens HomeActivity with KEY_SHOULD_EXPAND set. CLEAR_TOP clears
        // any activities above an existing instance. FLAG_CANCEL_CURRENT cancels a matching
        // earlier PendingIntent, so this one carries the current extras.
        Intent intent = new Intent(CastBack.getInstance(), HomeActivity.class);
        intent.putExtra("KEY_SHOULD_EXPAND", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(CastBack.getInstance(), 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
