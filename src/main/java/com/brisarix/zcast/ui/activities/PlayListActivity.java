/*
 * Shows one play queue, identified by the PLAY_QUEUE_ID extra and titled from PLAY_QUEUE_TITLE,
 * and lets the user rename or delete it. Callers open it with startWith and expect a result. Every
 * exit through finish reports KEY_QUEUE_MODIFIED, which is true when the fragment says its
 * contents changed or when this activity renamed or deleted the queue. Renames go through
 * EditPlayQueueInputDialog and are pushed to PlayQueueManager. Deletes go through a QuestionDialog
 * and ProviderHelper and then close the screen. The default play queue gets no edit or delete
 * icons.
 */
package com.brisarix.zcast.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.databases.PlayListsHelper;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.ui.dialogs.EditPlayQueueInputDialog;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.ui.fragments.PlayListFragment;
import com.brisarix.zcast.utilities.Logger;

public class PlayListActivity extends BaseSingleFragmentActivity implements View.OnClickListener {

    /**
     * Boolean result extra the caller reads in onActivityResult to decide whether its queue data
     * is out of date.
     */
    public static final String KEY_QUEUE_MODIFIED = "KEY_QUEUE_MODIFIED";
    public static final String PLAY_QUEUE_ID = "PLAY_QUEUE_ID";
    public static final String PLAY_QUEUE_TITLE = "PLAY_QUEUE_TITLE";

    private static final String TAG = PlayListActivity.class.getSimpleName();

    /**
     * Assigned only in createFragmentOne when a queue id was passed; finish null-checks it before
     * asking isDirty.
     */
    private PlayListFragment mPlayListFragment;
    private TextView mTitle;
    private View mActionIcons;
    private String mQueueName;
    /**
     * -1 stands for "no id passed"; both edit and delete are skipped in that case.
     */
    private int mQueueId;
    /**
     * Set by a rename or a delete made on this screen, and ORed with the fragment's own dirty flag
     * when the result is built.
     */
    private boolean mIsDirty;

    /**
     * Launches for a result so the caller's onActivityResult receives KEY_QUEUE_MODIFIED under the
     * given requestCode.
     */
    public static void startWith(Activity activity, int playQueueId, String queueTitle, int requestCode) {
        Intent intent = new Intent(activity, PlayListActivity.class);
        intent.putExtra(PLAY_QUEUE_ID, playQueueId);
        intent.putExtra(PLAY_QUEUE_TITLE, queueTitle);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected Fragment createFragmentOne() {
        int queueId = getIntent().getIntExtra(PLAY_QUEUE_ID, -1);
        if (queueId != -1) {
            mPlayListFragment = PlayListFragment.newInstance(queueId);
        }
        return mPlayListFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_play_list;
    }

    @Override
    protected void initUI() {
        super.initUI();
        mTitle = (TextView) findViewById(R.id.title);
        mActionIcons = findViewById(R.id.action_icons);
        findViewById(R.id.overflow_delete).setOnClickListener(this);
        findViewById(R.id.overflow_edit).setOnClickListener(this);

        mQueueName = getIntent().getStringExtra(PLAY_QUEUE_TITLE);
        if (mQueueName != null) {
            mTitle.setText(mQueueName);
        }

        // With an id of -1 neither branch runs, so the icons keep whatever visibility the layout
        // gives them.
        mQueueId = getIntent().getIntExtra(PLAY_QUEUE_ID, -1);
        if (mQueueId != -1) {
            // Hiding the icons for the default queue means neither rename nor delete can be
            // reached for it from this screen.
            if (mQueueId == PlayListsHelper.DEFAULT_PLAY_QUEUE_ID) {
                mActionIcons.setVisibility(View.GONE);
            } else {
                mActionIcons.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The result is set here, not in onBackPressed, so every exit carries it, including the finish
     * called after a delete. setResult must run before super.finish. For example, a rename with no
     * fragment changes gives false || true, which reports true.
     */
    @Override
    public void finish() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(KEY_QUEUE_MODIFIED, (mPlayListFragment != null && mPlayListFragment.isDirty()) || mIsDirty);
        setResult(RESULT_OK, resultIntent);
        Logger.d(TAG, "Result set.");
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Goes through the overridden finish so a back press also sets the result extra.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.overflow_edit: {
                // Both an id and a current title are needed because the dialog is built from them.
                if (mQueueId != -1 && mQueueName != null) {
                    EditPlayQueueInputDialog.newInstance(mQueueId, mQueueName)
                            .setPlayQueueUpdateListener(new EditPlayQueueInputDialog.PlayQueueUpdateListener() {
                                @Override
                                public void onPlayQueueModified(PlayQueue playQueue) {
                                    // Keeping mQueueName in step means a second edit opens with
                                    // the new title rather than the one from the intent.
                                    mQueueName = playQueue.getTitle();
                                    mTitle.setText(mQueueName);
                                    mIsDirty = true;
                                    PlayQueueManager.getInstance().updatePlayQueueMeta(playQueue);
                                }
                            })
                            .show(getSupportFragmentManager());
                }
                break;
            }

            case R.id.overflow_delete: {
                if (mQueueId != -1) {
                    // The "Delete" label sits on the negative button, so deletion runs in
                    // onNegativeButtonClicked and the positive "Cancel" button only dismisses.
                    QuestionDialog.newInstance("Confirm Delete",
                            "Are you sure you want to delete this play queue? " +
                                    "Deleting it will also remove all episodes, this CANNOT be undone.")
                            .setShowNegativeButton(true)
                            .setNegativeButtonText("Delete")
                            .setPositiveButtonText("Cancel")
                            .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                                @Override
                                public void onNegativeButtonClicked(BaseDialogFragment dialogFragment) {
                                    dialogFragment.showProgressView();
                                    // The queue is loaded again by id so ProviderHelper receives a
                                    // full PlayQueue object to delete.
                                    PlayQueue playQueue = ProviderHelper.getPlayQueue(mQueueId);
                                    if (playQueue != null) {
                                        ProviderHelper.deletePlayQueue(PlayListActivity.this, playQueue);
                                        dialogFragment.dismiss();
                                        // Must be set before finish, because finish reads it into
                                        // the result extra.
                                        mIsDirty = true;
                                        finish();
                                    }
                                }

                                @Override
                                public void onPositiveButtonClicked(BaseDialogFragment dialogFragment) {
                                    dialogFragment.dismiss();
                                }
                            })
                            .show(getSupportFragmentManager());
                }
                break;
            }
        }
    }
}
