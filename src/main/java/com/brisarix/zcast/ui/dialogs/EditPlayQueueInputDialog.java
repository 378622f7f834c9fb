/*
 * Renames an existing play queue. newInstance stores the queue id and current name in the
 * arguments, and the name pre-fills the input through getExistingText. On the positive button, the
 * new name is written through ProviderHelper. If the write succeeds, the queue is read back and
 * handed to the optional listener before the dialog closes; if it fails, the input view returns
 * and a toast is shown. mInput comes from BaseInputDialog.
 */
package com.brisarix.zcast.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.provider.feeds.ProviderHelper;

public class EditPlayQueueInputDialog extends BaseInputDialog {
    private static final String KEY_QUEUE_NAME = "KEY_QUEUE_NAME";
    private static final String KEY_QUEUE_ID = "KEY_QUEUE_ID";

    private PlayQueueUpdateListener mPlayQueueUpdateListener;

    /**
     * The values are kept in the arguments Bundle, which the framework restores when it recreates
     * the fragment.
     */
    public static EditPlayQueueInputDialog newInstance(int queueId, String queueName) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_QUEUE_ID, queueId);
        bundle.putString(KEY_QUEUE_NAME, queueName);
        EditPlayQueueInputDialog dialog = new EditPlayQueueInputDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    @NonNull
    protected String getExistingText() {
        // If the arguments or the stored name are missing, it falls back to empty text so the
        // @NonNull return holds.
        if (getArguments() != null) {
            String queueName = getArguments().getString(KEY_QUEUE_NAME);
            if (queueName != null) {
                return queueName;
            }
        }
        return "";
    }

    @Override
    @NonNull
    protected String getTitleText() {
        return "Rename Play Queue";
    }

    @Override
    protected void onPositiveButtonClicked(View v) {
        // With empty input or no arguments, the click is ignored and the dialog stays open.
        if (mInput.getText().length() > 0 && getArguments() != null) {
            // -1 is the default for a missing id; with it, nothing happens.
            int queueId = getArguments().getInt(KEY_QUEUE_ID, -1);
            if (queueId != -1) {
                showProgressView();
                if (ProviderHelper.updatePlayQueueName(getContext(), queueId, mInput.getText().toString())) {
                    // The queue is read back from the provider so the listener receives the stored
                    // record. If that read returns null, the listener is skipped but the dialog
                    // still closes.
                    PlayQueue playQueue = ProviderHelper.getPlayQueue(queueId);
                    if (playQueue != null && mPlayQueueUpdateListener != null) {
                        mPlayQueueUpdateListener.onPlayQueueModified(playQueue);
                    }
                    dismiss();
                } else {
                    resetUI();
                    showToast("Failed to rename play queue, please try again later.");
                }
            }
        }
    }

    public interface PlayQueueUpdateListener {
        void onPlayQueueModified(PlayQueue playQueue);
    }

    public EditPlayQueueInputDialog setPlayQueueUpdateListener(PlayQueueUpdateListener playQueueUpdateListener) {
        mPlayQueueUpdateListener = playQueueUpdateListener;
        return this;
    }
}
