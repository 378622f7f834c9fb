/*
 * Full-screen player for one episode passed in the intent: it picks the local file or the remote
 * link, attaches standard media controls, keeps the navigation bar hidden and starts playback,
 * resuming from the position saved if the activity was recreated.
 */
package com.brisarix.zcast.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.model.Episode;

public class VideoPlayerActivity extends AppCompatActivity {

    private static final String TAG = VideoPlayerActivity.class.getSimpleName();
    private static final String KEY_CURRENT_POSITION = "KEY_CURRENT_POSITION";
    /**
     * The episode to play, as a Serializable extra of the starting intent.
     */
    public static final String KEY_EPISODE = "KEY_EPISODE";
    private VideoView mVideoView;
    private MediaController mMediaController;
    private Episode mEpisode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_activity);
        hideNavigationBar();
        mVideoView = (VideoView) findViewById(R.id.videoView);
        // The extra is required; without it mEpisode is null and the next line throws.
        mEpisode = (Episode) getIntent().getSerializableExtra(KEY_EPISODE);
        String path;
        // downloaded episodes play from the local file, others stream from the link
        if (mEpisode.getDownloadStatus() == Download.COMPLETE) {
            path = mEpisode.getFilePath();
        } else {
            path = mEpisode.getLink();
        }
        Log.i(TAG, path);
        mVideoView.setVideoPath(path);
        mMediaController = new MediaController(this);
        mMediaController.setMediaPlayer(mVideoView);
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The system clears SYSTEM_UI_FLAG_HIDE_NAVIGATION once the user touches the
                // screen, so it is set again on each touch.
                hideNavigationBar();
                // Returning false leaves the touch to the VideoView, which shows or hides the
                // playback controls.
                return false;
            }
        });
        if (savedInstanceState != null) {
            // Seeks before start so a recreated activity, for example after rotation, carries on
            // from the stored position instead of the beginning.
            mVideoView.seekTo(savedInstanceState.getInt(KEY_CURRENT_POSITION));
        }
        mVideoView.start();
    }

    private void hideNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pausing first stops playback while the state is saved and fixes the position that is
        // stored.
        mVideoView.pause();
        outState.putInt(KEY_CURRENT_POSITION, mVideoView.getCurrentPosition());
    }
}
