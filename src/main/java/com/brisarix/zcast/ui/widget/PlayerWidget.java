/*
 * Renders the play queue's current episode on every placed home-screen widget of this provider.
 * Update broadcasts reach onReceive, which either clears all widgets to a placeholder when the
 * queue is empty or starts one WidgetUpdateTask per widget id. Each task picks a layout from the
 * widget's minimum size and fills in the text, play/pause state and click intents. It then loads
 * cover art off the main thread and tints the widget with a Palette color. The last episode,
 * bitmap and color are kept in static fields, so a later update for the same episode can skip
 * reloading.
 */
package com.brisarix.zcast.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.brisarix.zcast.R;
import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.services.AudioPlayerService;
import com.brisarix.zcast.ui.activities.HomeActivity;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.utilities.ColorUtils;
import com.brisarix.zcast.utilities.Logger;

import java.util.ArrayList;
import java.util.List;

public class PlayerWidget extends AppWidgetProvider {

    private static final String TAG = PlayerWidget.class.getSimpleName();

    /**
     * Int extra carried by update broadcasts; if it is absent or 0, onReceive asks the play queue
     * for the status instead.
     */
    public final static String KEY_MEDIA_STATUS = "com.brisarix.zcast.ui.widget.KEY_MEDIA_STATUS";

    /**
     * Custom action accepted by onReceive alongside the framework update, enable and
     * options-changed actions; WidgetUtil.updateWidget sends it.
     */
    public static final String ACTION_UPDATE_WIDGET = "com.brisarix.zcast.ui.widget.UPDATE";

    /**
     * Tasks started by this provider instance; updateWidget cancels all of them before starting
     * new ones, so it only cancels tasks started by the same instance.
     */
    private List<WidgetUpdateTask> mWidgetUpdateTasks = new ArrayList<>();

    /**
     * Cache of the last episode whose art was loaded, shared by all tasks through static state; a
     * task reuses mLastBitmap and mLastNotificationColor only when this episode's id matches the
     * current one.
     */
    private static Episode mLastEpisode;
    /**
     * Can be set to null when a cover load fails, in which case the cache check below fails and
     * the next update loads again.
     */
    private static Bitmap mLastBitmap;

    /**
     * Palette color paired with mLastBitmap; it is applied again through updateColor on a cache
     * hit.
     */
    private static int mLastNotificationColor;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        Logger.d(TAG, "Action: " + intent.getAction());

        // A null action or any other action is ignored.
        if (intent.getAction() != null &&
                (intent.getAction().equals(ACTION_UPDATE_WIDGET) ||
                        intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
                        intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED) ||
                        intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED))) {

            int mediaStatus = intent.getIntExtra(KEY_MEDIA_STATUS, 0);
            // An empty queue clears every widget on this thread instead of starting tasks.
            if (PlayQueueManager.getInstance().getQueueSize() == 0) {
                clearWidget(context);
            } else {
                // A broadcast from WidgetUtil.updateWidget carries no status, so here the status
                // comes from the now-playing item.
                mediaStatus = mediaStatus != 0 ? mediaStatus : tryToGetMediaStatus();

                Logger.d(TAG, "Media Status: " + mediaStatus);

                updateWidget(context, mediaStatus);
            }
        }
    }

    public static void setLastBitmap(Bitmap lastBitmap) {
        mLastBitmap = lastBitmap;
    }

    public static void setLastEpisode(Episode lastEpisode) {
        mLastEpisode = lastEpisode;
    }

    public static void setLastNotificationColor(int lastNotificationColor) {
        mLastNotificationColor = lastNotificationColor;
    }

    public static Episode getLastEpisode() {
        return mLastEpisode;
    }

    public static Bitmap getLastBitmap() {
        return mLastBitmap;
    }

    public static int getLastNotificationColor() {
        return mLastNotificationColor;
    }

    /**
     * Any exception from the lookup yields MEDIA_STOPPED, which makes setWidgetViews show the play
     * button.
     */
    private int tryToGetMediaStatus() {
        int lastStatus;
        try {
            lastStatus = PlayQueueManager.getInstance().getNowPlaying().getStatus();
        } catch (Exception e) {
            e.printStackTrace();
            lastStatus = AudioPlayerService.MEDIA_STOPPED;
        }
        return lastStatus;
    }

    protected void updateWidget(Context context, int mediaStatus) {

        // Stale tasks are cancelled first so an older, slower cover load can't push outdated views
        // after a newer status; cancel(true) also interrupts the blocking Glide wait.
        for (WidgetUpdateTask widgetUpdateTask : mWidgetUpdateTasks) {
            widgetUpdateTask.cancel(true);
        }

        mWidgetUpdateTasks.clear();

        ComponentName widget = getComponentName(context);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // One task per placed widget, because each widget has its own size options and therefore
        // its own layout and art size.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(widget);

        for (int widgetId : allWidgetIds) {
            WidgetUpdateTask widgetUpdateTask = new WidgetUpdateTask(widgetId, mediaStatus);

            mWidgetUpdateTasks.add(widgetUpdateTask);

            widgetUpdateTask.execute();
        }
    }

    /**
     * Builds and pushes the views for a single widget id; being a static nested class, it holds no
     * reference to the provider instance.
     */
    private static class WidgetUpdateTask extends AsyncTask<Void, Void, Void> {

        private int mId;
        private int mMediaStatus;
        private Episode mTrack;

        public WidgetUpdateTask(int id, int mediaStatus) {
            mId = id;
            mMediaStatus = mediaStatus;
            // The episode is captured here on the calling thread, so the whole task works on one
            // episode even if the queue changes meanwhile.
            mTrack = PlayQueueManager.getInstance().getCurrent();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // With no current episode the task pushes nothing and leaves the widget as it was.
            if (mTrack == null) {
                return null;
            }

            try {
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(CastBack.getInstance());

                int minWidth;
                int minHeight;

                Bundle options = appWidgetManager.getAppWidgetOptions(mId);
                // Minimum sizes in dp from the widget options; a missing key reads as 0, which
                // maps to one row or column and the smallest layout.
                minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                // Text, buttons and intents are set before any art is loaded; the views reach the
                // widget only through a later updateAppWidget.
                RemoteViews widgetView = getRemoteViews(CastBack.getInstance(), minWidth, minHeight);
                setWidgetViews(CastBack.getInstance(), mTrack, mMediaStatus, widgetView);
                setWidgetIntents(CastBack.getInstance(), mTrack, widgetView);

                Logger.d(TAG, "mPlayerWidget.getLastEpisode() != null="+(getLastEpisode() != null));

               // A cache hit needs the same episode id and a cached bitmap that is still drawable;
               // a recycled bitmap forces a reload.
               if (getLastEpisode() != null &&  getLastEpisode().getId().equals(mTrack.getId())
                        && getLastBitmap() != null && !getLastBitmap().isRecycled()) {

                    Logger.d(TAG, "Playing the same episode and bitmap for that is available using that instead fetching again...");
                    widgetView.setImageViewBitmap(R.id.imageArt, getLastBitmap());

                    updateColor(widgetView, getLastNotificationColor());

                    // The cached path pushes once and skips both image loads.
                    appWidgetManager.updateAppWidget(mId, widgetView);
                } else {
                    Logger.d(TAG, "Fetching bitmap for: " + mTrack.getTitle());

                    // Blocks until the image is decoded, which is why this runs in the background.
                    // Without a cover the widget still gets the episode's text and buttons.
                    Bitmap cover = null;
                    try {
                        // The requested pixel size comes from getArtWidth/getArtHeight; for
                        // example, a 250 dp minimum width requests 400.
                        cover = Glide
                                .with(CastBack.getInstance())
                                .load(mTrack.getAudioFileCover())
                                .asBitmap()
                                .into(getArtWidth(minWidth), getArtHeight(minHeight))
                                .get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int notificationColor = 0;

                    // After cancellation nothing is pushed or cached, leaving the newer task's
                    // result in place.
                    if (!isCancelled()) {
                        // This push happens even when the cover is null, so the text and buttons
                        // still appear; the returned default color is cached but not applied.
                        notificationColor = generateColorAndUpdateWidget(cover, appWidgetManager, widgetView);
                        Logger.d(TAG, "Caching AudioFileCover for=" + mTrack.getTitle());
                        // The cache takes whatever was loaded, null included.
                        setLastBitmap(cover);
                        setLastEpisode(mTrack);
                        setLastNotificationColor(notificationColor);

                        // While buffering or when not downloaded, also load the episode image
                        if (!isCancelled() && (mMediaStatus == AudioPlayerService.MEDIA_BUFFERING
                                || !mTrack.isDownloaded())) {
                            // A failure here throws to the outer catch, leaving the first push and
                            // cache in place.
                            final Bitmap coverFromServer = Glide
                                    .with(CastBack.getInstance())
                                    .load(mTrack.getImage())
                                    .asBitmap()
                                    .into(getArtWidth(minWidth), getArtHeight(minHeight))
                                    .get();

                            // The art and cache are replaced only if this second image arrived and
                            // the task is still current, so the episode image takes precedence
                            // over the audio file cover.
                            if (!isCancelled() && coverFromServer != null) {
                                notificationColor = generateColorAndUpdateWidget(coverFromServer, appWidgetManager, widgetView);
                                Logger.d(TAG, "Caching downloaded bitmap for=" + mTrack.getTitle());
                                setLastBitmap(coverFromServer);
                                setLastEpisode(mTrack);
                                setLastNotificationColor(notificationColor);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Applies the bitmap and its Palette color to the views, then pushes them unless
         * cancelled; it returns the color so the caller can cache it.
         */
        private int generateColorAndUpdateWidget(Bitmap icon, AppWidgetManager appWidgetManager, RemoteViews widgetView) {
            // The default is kept when the icon is null or no swatch exists.
            int notificationColor = ColorCache.getSecondaryBackgroundColor();
            if (icon != null) {
                widgetView.setImageViewBitmap(R.id.imageArt, icon);

                Palette palette = Palette.from(icon).generate();
                // Swatches are tried in a fixed order (vibrant, muted, dark vibrant, dark muted,
                // light vibrant, light muted), and the first one present wins.
                if (palette.getVibrantSwatch() != null) {
                    notificationColor = palette.getVibrantSwatch().getRgb();
                } else if (palette.getMutedSwatch() != null) {
                    notificationColor = palette.getMutedSwatch().getRgb();
                } else if (palette.getDarkVibrantSwatch() != null) {
                    notificationColor = palette.getDarkVibrantSwatch().getRgb();
                } else if (palette.getDarkMutedSwatch() != null) {
                    notificationColor = palette.getDarkMutedSwatch().getRgb();
                } else if (palette.getLightVibrantSwatch() != null) {
                    notificationColor = palette.getLightVibrantSwatch().getRgb();
                } else if (palette.getLightMutedSwatch() != null) {
                    notificationColor = palette.getLightMutedSwatch().getRgb();
                }

                updateColor(widgetView, notificationColor);
            }

            if (!isCancelled()) {
                appWidgetManager.updateAppWidget(mId, widgetView);
            }
            return notificationColor;
        }
    }

    /**
     * With an episode, tapping the widget opens HomeActivity asking it to expand, and forward and
     * rewind broadcast NEXT and PREVIOUS; without one, only the container opens the activity,
     * unexpanded.
     */
    protected static void setWidgetIntents(Context context, Episode track, @NonNull RemoteViews views) {
        if (track != null) {
            views.setOnClickPendingIntent(R.id.widgetContainer,
                    getMainPendingIntent(context, true));

            views.setOnClickPendingIntent(R.id.forwardButton,
                    WidgetUtil.buildWidgetPendingIntent(context, WidgetUtil.buildIntent(context,
                            "com.brisarix.zcast.NEXT")));

            views.setOnClickPendingIntent(R.id.rewindButton,
                    WidgetUtil.buildWidgetPendingIntent(context, WidgetUtil.buildIntent(context,
                            "com.brisarix.zcast.PREVIOUS")));
        } else {
            views.setOnClickPendingIntent(R.id.widgetContainer,
                    getMainPendingIntent(context, false));
        }

    }

    private static PendingIntent getMainPendingIntent(Context context, boolean shouldExpand) {
        Intent mediaPlayerIntent = getWidgetIntent(context, shouldExpand);
        // The request code is the current time in seconds, so calls within the same second share a
        // code, and FLAG_UPDATE_CURRENT then replaces the extras of the existing PendingIntent
        // with the newest ones.
        return PendingIntent.getActivity(
                context,
                (int) (System.currentTimeMillis() / 1000),
                mediaPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * With an episode, sets the title and author line and chooses whether play or pause is
     * visible; without one, shows the placeholder art tinted by its Palette and a play button.
     */
    private static void setWidgetViews(Context context, Episode track, int mediaStatus, @NonNull RemoteViews views) {
         if (track != null) {
                    views.setTextViewText(R.id.titleLabel, track.getTitle());
                    views.setTextViewText(R.id.infoLabel, track.getBy());

                    // Buffering counts as playing, so pause stays available while the stream
                    // loads; only the info text differs.
                    if (mediaStatus == AudioPlayerService.MEDIA_PLAYING
                            || mediaStatus == AudioPlayerService.MEDIA_BUFFERING) {
                        views.setViewVisibility(R.id.playButton, View.GONE);
                        views.setViewVisibility(R.id.pauseButton, View.VISIBLE);

                        views.setOnClickPendingIntent(R.id.pauseButton,
                                WidgetUtil.buildWidgetPendingIntent(context, WidgetUtil.buildIntent(context,
                                        "com.brisarix.zcast.PAUSE")));

                        // Overrides the author line set above.
                        if (mediaStatus == AudioPlayerService.MEDIA_BUFFERING) {
                            views.setTextViewText(R.id.infoLabel, "Buffering...");
                        }

                    } else {
                        // Every other status, including the -1 passed by clearWidget and
                        // MEDIA_STOPPED, shows play.
                        views.setViewVisibility(R.id.pauseButton, View.GONE);
                        views.setViewVisibility(R.id.playButton, View.VISIBLE);

                        views.setOnClickPendingIntent(R.id.playButton,
                                WidgetUtil.buildWidgetPendingIntent(context, WidgetUtil.buildIntent(context,
                                        "com.brisarix.zcast.PLAY")));

                    }

                } else {
                    try {
                        // Exceptions and OutOfMemoryError are both caught, but a failure at this
                        // point also skips the text and button setup below.
                        Bitmap coverBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.feed_placeholder);
                        if (coverBitmap != null) {
                            views.setImageViewBitmap(R.id.imageArt, coverBitmap);
                            // Stays -1 if the palette yields no swatch.
                            int notificationColor = -1;
                            Palette palette = Palette.from(coverBitmap).generate();
                            if (palette.getVibrantSwatch() != null) {
                                notificationColor = palette.getVibrantSwatch().getRgb();
                            } else if (palette.getMutedSwatch() != null) {
                                notificationColor = palette.getMutedSwatch().getRgb();
                            } else if (palette.getDarkVibrantSwatch() != null) {
                                notificationColor = palette.getDarkVibrantSwatch().getRgb();
                            } else if (palette.getDarkMutedSwatch() != null) {
                                notificationColor = palette.getDarkMutedSwatch().getRgb();
                            } else if (palette.getLightVibrantSwatch() != null) {
                                notificationColor = palette.getLightVibrantSwatch().getRgb();
                            } else if (palette.getLightMutedSwatch() != null) {
                                notificationColor = palette.getLightMutedSwatch().getRgb();
                            }
                            updateColor(views, notificationColor);
                            views.setImageViewBitmap(R.id.imageArt, coverBitmap);
                        }

                        views.setTextViewText(R.id.titleLabel, "Nothing playing.");
                        views.setTextViewText(R.id.infoLabel, "Nothing playing.");
                        views.setViewVisibility(R.id.pauseButton, View.GONE);
                        views.setViewVisibility(R.id.playButton, View.VISIBLE);
                        views.setOnClickPendingIntent(R.id.playButton,
                                WidgetUtil.buildWidgetPendingIntent(context, WidgetUtil.buildIntent(context,
                                        "com.brisarix.zcast.PLAY")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError oome) {
                        oome.printStackTrace();
                    }
         }
    }

    /**
     * Tints the widget: the background image gets alpha 200 of 255 and the Palette color as a
     * color filter, while the text and all four buttons get a foreground color that ColorUtils
     * derives from that background.
     */
    private static void updateColor(RemoteViews views, int notificationColor) {
        int foregroundColor =
                ColorUtils.getTextColorForBackground(notificationColor);
        views.setTextColor(R.id.titleLabel, foregroundColor);
        views.setTextColor(R.id.infoLabel, foregroundColor);

        views.setInt(R.id.bgcolor,
                "setImageAlpha",
                200);

        views.setInt(R.id.bgcolor,
                "setColorFilter",
                notificationColor);

        views.setInt(R.id.rewindButton,
                "setColorFilter",
                foregroundColor);

        views.setInt(R.id.playButton,
                "setColorFilter",
                foregroundColor);

        views.setInt(R.id.pauseButton,
                "setColorFilter",
                foregroundColor);

        views.setInt(R.id.forwardButton,
                "setColorFilter",
                foregroundColor);
    }

    /**
     * Maps minimum height to a requested art height in pixels: below 200 gives 300, 200 to 299
     * gives 400, 300 to 399 gives 500, and 400 or more gives 200; for example, 350 yields 500.
     */
    protected static int getArtHeight(int minHeight) {
        return minHeight >= 200 ? minHeight < 300 ? 400 : minHeight < 400 ? 500 : 200 : 300;
    }

    /**
     * Applies the same mapping as getArtHeight to the width; for example, 150 yields 300 and 420
     * yields 200.
     */
    protected static int getArtWidth(int minWidth) {
        return minWidth >= 200 ? minWidth < 300 ? 400 : minWidth < 400 ? 500 : 200 : 300;
    }

    @NonNull
    protected ComponentName getComponentName(Context context) {
        return new ComponentName(context, PlayerWidget.class);
    }

    /**
     * KEY_SHOULD_EXPAND carries the expand choice to HomeActivity; setFlags replaces any earlier
     * flags with CLEAR_TOP alone.
     */
    private static Intent getWidgetIntent(Context context, boolean shouldExpand) {
        Intent mediaPlayerIntent = new Intent(context, HomeActivity.class);
        mediaPlayerIntent.putExtra("KEY_SHOULD_EXPAND", shouldExpand);
        mediaPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return mediaPlayerIntent;
    }

    /**
     * Runs on the calling thread and pushes placeholder views to every widget in one pass; unlike
     * updateWidget, it starts no tasks and leaves running tasks untouched.
     */
    protected void clearWidget(Context context) {
        ComponentName widget = getComponentName(context);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(widget);
        for (int widgetId : allWidgetIds) {

            int minWidth;
            int minHeight;
            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            RemoteViews widgetView = getRemoteViews(context, minWidth, minHeight);

            // A null track and status -1 select the placeholder branch of setWidgetViews.
            setWidgetViews(CastBack.getInstance(), null, -1, widgetView);
            setWidgetIntents(context, null, widgetView);

            appWidgetManager.updateAppWidget(widgetId, widgetView);
        }
    }

    /**
     * Rows come from the height and columns from the width; columns matter only for one or two
     * rows, where exactly 3 picks a three-column layout. For example, 180 dp tall and 250 dp wide
     * gives 2 rows and 3 columns, so widget_medium_three_column.
     */
    private static RemoteViews getRemoteViews(Context context, int width, int height) {
        RemoteViews widgetView;
        int rows = getCellsForSize(height);
        int columns = getCellsForSize(width);

        if (rows == 1) {
            if (columns == 3) {
                widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_small_three_column);
            } else {
                widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_small);
            }
        } else if (rows == 2) {
            if (columns == 3) {
                widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_medium_three_column);
            } else {
                widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_medium);
            }
        } else if (rows == 3) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_large_300);
        } else if (rows == 4) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_large);
        } else if (rows == 5) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget__extra_large);
        } else {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_large_300);
        }
        return widgetView;
    }

    /**
     * Returns one less than the smallest n of at least 2 with 70n - 30 >= size: sizes up to 110
     * give 1, 111 to 180 give 2, and 181 to 250 give 3; a size of 0 or less gives 1.
     */
    private static int getCellsForSize(int size) {
        int n = 2;
        while (70 * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }

}
