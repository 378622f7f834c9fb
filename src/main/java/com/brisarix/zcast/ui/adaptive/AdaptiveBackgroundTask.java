/*
 * Extracts an accent color from a bitmap off the main thread and broadcasts it locally. The color
 * comes from a Palette built from the bitmap, is darkened, and is paired with a text color that
 * contrasts with it. The broadcast is sent under "ACCENT_COLOR_UPDATE" only if the play queue's
 * current episode has the same id before and after palette generation and the task has not been
 * cancelled. The accent color is also returned, but onPostExecute only logs, so the broadcast is
 * the only way the color leaves this task.
 */
package com.brisarix.zcast.ui.adaptive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.graphics.Palette;

import com.brisarix.zcast.application.CastBack;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.ui.fragments.MediaPlayerFragment;
import com.brisarix.zcast.utilities.ColorUtils;
import com.brisarix.zcast.utilities.Logger;

import java.lang.ref.WeakReference;

public class AdaptiveBackgroundTask extends AsyncTask<Bitmap, Void, Object> {
    private static final String TAG = AdaptiveBackgroundTask.class.getSimpleName();
    /**
     * Held weakly so a pending or running task does not stop the fragment from being garbage
     * collected.
     */
    private WeakReference<MediaPlayerFragment> mFragmentReference;
    /**
     * The episode that was current when work began; it is compared against the current episode
     * once the palette is ready.
     */
    private Episode mTrack;

    public AdaptiveBackgroundTask(MediaPlayerFragment fragment) {
        mFragmentReference = new WeakReference<>(fragment);
    }

    @Override
    protected Object doInBackground(Bitmap... params) {
        try {
            Logger.d(TAG, "doInBackground");
            // Captured before the slow palette step so that a track change during that step can be
            // detected below.
            mTrack = PlayQueueManager.getInstance().getCurrent();
            Bitmap bm = params[0];
            // Only the first bitmap is used; a null bitmap or an early cancellation returns null
            // without broadcasting.
            if (bm == null || isCancelled()) {
                return null;
            } else {
                Palette.Builder paletteBuilder = Palette.from(bm);
                Palette palette = paletteBuilder.generate();
                // The text color is picked against the darkened value, not the raw palette color,
                // so both broadcast colors describe the same background.
                int accentColor = ColorUtils.darken(ColorUtils.getColorFromPalette(palette), 0.7f);
                int contrastColor = ColorUtils.getTextColorForBackground(accentColor);
                Episode current = PlayQueueManager.getInstance().getCurrent();
                // Only broadcast if the track hasn't changed while the palette was generated
                if (current != null &&
                        mTrack != null &&
                        current.getId().equals(mTrack.getId()) &&
                        !isCancelled()) {
                    LocalBroadcastManager.getInstance(CastBack.getInstance())
                            .sendBroadcast(new Intent("ACCENT_COLOR_UPDATE")
                                    .putExtra("KEY_ACCENT_COLOR", accentColor)
                                    .putExtra("KEY_ACCENT_CONTRAST_COLOR", contrastColor));
                }
                // Returned even when the broadcast was skipped because the track changed.
                return accentColor;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object object) {
        super.onPostExecute(object);
        // Only logs; nothing here touches the fragment, because the color is delivered by the
        // broadcast in doInBackground.
        if (object == null || isCancelled()) {
            Logger.d(TAG, "Nothing returned or bg, skip..., isCanceled? "
                    + isCancelled());
        }
    }
}
