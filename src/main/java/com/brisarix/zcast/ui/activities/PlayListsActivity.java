/*
 * Lists play queues in one of three modes carried in the KEY_MODE extra, each set by one static
 * starter: adding a single episode id, adding a list of episode ids, or picking a queue for a
 * result. createFragmentOne reads the mode and its payload back from the intent and builds
 * PlayListsFragment to match. It keeps a reference to that fragment so the create button can make
 * the list reload once a new queue exists. deliverResult hands a chosen queue's id back as
 * RESULT_OK and closes the screen.
 */
package com.brisarix.zcast.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.ParcelableId;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.ui.dialogs.NewPlayQueueInputDialog;
import com.brisarix.zcast.ui.fragments.PlayListsFragment;

import java.util.ArrayList;

public class PlayListsActivity extends BaseSingleFragmentActivity implements View.OnClickListener {

    /**
     * Values stored under KEY_MODE. An absent extra reads as 0, which takes the same no-payload
     * branch as MODE_SELECTION.
     */
    public static final int MODE_ADDITION = 1;
    public static final int MODE_SELECTION = 2;
    public static final int MODE_ADDITION_MULTI = 3;
    public static final String KEY_EPISODE = "KEY_EPISODE";
    public static final String KEY_EPISODES = "KEY_EPISODES";
    public static final String KEY_MODE = "KEY_MODE";
    public static final String KEY_SELECTED_QUEUE = "";
    private PlayListsFragment mPlayListsFragment;

    /**
     * Started with startActivity rather than for a result, so in both addition modes no result
     * reaches the caller.
     */
    public static void startForEpisodeAddition(Context context, String episodeId) {
        Intent intent = new Intent(context, PlayListsActivity.class);
        intent.putExtra(KEY_EPISODE, episodeId);
        intent.putExtra(KEY_MODE, MODE_ADDITION);
        context.startActivity(intent);
    }

    public static void startForEpisodesAddition(Context context, ArrayList<ParcelableId> episodes) {
        Intent intent = new Intent(context, PlayListsActivity.class);
        intent.putParcelableArrayListExtra(KEY_EPISODES, episodes);
        intent.putExtra(KEY_MODE, MODE_ADDITION_MULTI);
        context.startActivity(intent);
    }

    public static void startForQueueSelection(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PlayListsActivity.class);
        intent.putExtra(KEY_MODE, MODE_SELECTION);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected Fragment createFragmentOne() {
        // For example, startForEpisodesAddition stores 3, so the MODE_ADDITION_MULTI branch reads
        // the parcelable list. A launch with no mode gives 0 and builds the fragment from the mode
        // alone.
        int mode = getIntent().getIntExtra(KEY_MODE, 0);
        if (mode == MODE_ADDITION) {
            String episodeId = getIntent().getStringExtra(KEY_EPISODE);
            mPlayListsFragment = PlayListsFragment.newInstance(episodeId, mode);
        } else if (mode == MODE_ADDITION_MULTI) {
            ArrayList<ParcelableId> episodes = getIntent().getParcelableArrayListExtra(KEY_EPISODES);
            mPlayListsFragment = PlayListsFragment.newInstance(episodes, mode);
        } else {
            mPlayListsFragment = PlayListsFragment.newInstance(mode);
        }
        return mPlayListsFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_play_lists;
    }

    @Override
    protected void initUI() {
        super.initUI();
        findViewById(R.id.create_new_play_queue_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.create_new_play_queue_button: {
                new NewPlayQueueInputDialog()
                        .setNewPlayQueueListener(new NewPlayQueueInputDialog.NewPlayQueueListener() {
                            @Override
                            public void onNewPlayQueueCreated() {
                                // The fragment reference is null until createFragmentOne has run,
                                // hence the guard before asking it to reload.
                                if (mPlayListsFragment != null) {
                                    mPlayListsFragment.reloadData();
                                }
                            }
                        })
                        .show(getSupportFragmentManager());
                break;
            }
        }
    }

    /**
     * selected must not be null, since its id is read for the result before the screen finishes.
     */
    public void deliverResult(PlayQueue selected) {
        Intent data = new Intent();
        data.putExtra(KEY_SELECTED_QUEUE, selected.getId());
        setResult(RESULT_OK, data);
        finish();
    }
}
