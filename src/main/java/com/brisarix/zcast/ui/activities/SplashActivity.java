/*
 * Routes each launch: without storage permission it asks for it and waits; with it, a first run
 * creates the default play queue and opens the intro, an unfinished database conversion shows the
 * splash layout, creates the queue and moves the JSON play queue into the database, and otherwise
 * the home screen opens directly. onRequestPermissionsResult repeats the same routing once
 * permission is granted and closes the screen when it is refused. Each route that goes on ends by
 * starting another activity and finishing this one.
 */
package com.brisarix.zcast.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.databases.PlayListsHelper;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.playback.QueueCacheHandler;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.utilities.Logger;

import java.util.List;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Request code shared by both forms of the permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!hasStoragePermission()) {
            requestPermission(false);
        } else {
            if (AppSetting.isFirstRun(this)) {
                addDefaultPlayQueue();
                startIntro();
            } else {
                if (!AppSetting.isDBConversionComplete(this)) {
                    setContentView(R.layout.activity_splash);
                    addDefaultPlayQueue();
                    convertJsonToDB();
                } else {
                    startApp();
                }
            }
        }
    }

    private void convertJsonToDB() {
        try {
            List<Episode> list = QueueCacheHandler.loadPlayList(this);
            // A null list means there is nothing to convert; the else branch still marks the
            // conversion done so later launches skip it.
            if (list != null) {
                Logger.d(TAG, "Found " + list.size() + " episodes in JSON playqueue.");
                int lastPlaying = AppSetting.getLastPlaying(this);
                for (Episode episode : list) {
                    // The episode's position in the JSON list becomes its position in the default
                    // queue, and the episode at the saved last-playing index has its id stored;
                    // for example, lastPlaying 2 saves the id of the third episode.
                    int index = list.indexOf(episode);
                    ProviderHelper.addEpisodeToPlaylist(this, episode, PlayListsHelper.DEFAULT_PLAY_QUEUE_ID, index);
                    if (index == lastPlaying) {
                        AppSetting.saveLastPlayingEpisodeId(this, episode.getId());
                        Logger.d(TAG, "Saved " + episode.getId() + " as last playing episode id.");
                    }
                }
                // The flag is set only after every episode has been written. If any step throws,
                // the flag stays unset, the app starts anyway and the conversion runs again on the
                // next launch.
                AppSetting.setDBConversionComplete(this, true);
                Logger.d(TAG, "DB Conversion complete, starting app...");
                startApp();
            } else {
                AppSetting.setDBConversionComplete(this, true);
                Logger.d(TAG, "Didn't find anything to convert.");
                startApp();
            }
        } catch (Exception e) {
            e.printStackTrace();
            startApp();
        }
    }

    private void addDefaultPlayQueue() {
        PlayQueue queue = ProviderHelper.getPlayQueue(PlayListsHelper.DEFAULT_PLAY_QUEUE_ID);
        // The queue is created only when looking it up by the default id finds nothing.
        if (queue == null) {
            Logger.d(TAG, "Default play queue does not exist, adding now...");
            if (ProviderHelper.addNewPlaylist(this, "Default Play Queue", true)) {
                // After creation the queue is read back with its items and handed to
                // PlayQueueManager through swapQueue.
                queue = ProviderHelper.getPlayQueueWithItems(PlayListsHelper.DEFAULT_PLAY_QUEUE_ID);
                PlayQueueManager.getInstance().swapQueue(queue);
                Logger.d(TAG, "Added default play queue.");
            } else {
                // A failed insert is only logged; the caller goes on to the intro or the
                // conversion regardless.
                Logger.d(TAG, "Failed to add default play queue.");
            }
        } else {
            Logger.d(TAG, "Default play queue already exists.");
        }
    }

    private void requestPermission(boolean askforLocation) {
        // With true, the location permissions are asked for along with write storage, under the
        // same request code.
        if (askforLocation) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_STORAGE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    private boolean hasStoragePermission() {
        // Storage counts as available only when both read and write access are granted.
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasLocationPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private void startIntro() {
        startActivity(new Intent(this, InitActivity.class));
        // Finishing takes the splash screen off the back stack, so pressing back on the next
        // screen does not return here.
        finish();
    }

    private void startApp() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; write storage is the first permission in either
        // request.
        if (requestCode == REQUEST_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (AppSetting.isFirstRun(SplashActivity.this)) {
                addDefaultPlayQueue();
                startIntro();
            } else {
                if (!AppSetting.isDBConversionComplete(this)) {
                    setContentView(R.layout.activity_splash);
                    addDefaultPlayQueue();
                    convertJsonToDB();
                } else {
                    startApp();
                }
            }
        } else {
            // On refusal a short message is shown and this activity finishes without starting
            // another.
            Toast.makeText(this, "Permission denied.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
