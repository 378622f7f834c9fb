/*
 * Shows a dialog while the current play queue is switched to the queue whose id it was created
 * with, then closes itself. newInstance stores the id in the arguments, and onViewCreated reads it
 * back and posts the switch to the main looper. The switch marks the queue as selected through
 * ProviderHelper, loads it with its items, swaps it into the PlayQueueManager singleton and tells
 * an optional listener. The dialog dismisses after success or failure, and at once when no id was
 * given.
 */
package com.brisarix.zcast.ui.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.PlayQueue;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.provider.feeds.ProviderHelper;

public class SwitchQueueDialog extends NoTitleDialogFragment {

    private static final String TAG = SwitchQueueDialog.class.getSimpleName();
    /**
     * Argument key for the target queue id; it is read back with a default of -1, which
     * onViewCreated treats as missing and dismisses.
     */
    private static final String QUEUE_ID = "QUEUE_ID";

    private PlayQueueSwitchListener mPlayQueueSwitchListener;

    public static SwitchQueueDialog newInstance(int queueIdToSwitch) {
        Bundle args = new Bundle();
        args.putInt(QUEUE_ID, queueIdToSwitch);

        SwitchQueueDialog switchQueueDialog = new SwitchQueueDialog();
        switchQueueDialog.setArguments(args);
        // Outside touches are ignored, so the dialog stays up until the switch finishes and
        // dismisses it.
        switchQueueDialog.setCancelOnTouchOutSide(false);
        return switchQueueDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_switch_play_queue, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final int idToSwitch = getArguments().getInt(QUEUE_ID, -1);
        if (idToSwitch != -1) {
            // The switch runs in a later main-thread message, after onViewCreated has returned, so
            // the inflated view is already in place while the queue work runs on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    switchCurrentPlayQueueTo(idToSwitch);
                }
            });
        } else {
            dismiss();
        }
    }

    private void switchCurrentPlayQueueTo(int idToSwitch) {
        // Only when selectQueue reports success is the queue loaded, swapped in and the listener
        // told; on failure swapQueue is not called and a toast is shown instead.
        if (ProviderHelper.selectQueue(idToSwitch)) {
            PlayQueue playQueue = ProviderHelper.getPlayQueueWithItems(idToSwitch);
            PlayQueueManager.getInstance().swapQueue(playQueue);
            if (mPlayQueueSwitchListener != null) {
                mPlayQueueSwitchListener.onPlayQueueSwitch(idToSwitch);
            }
        } else {
            showToast("Failed to switch play queue, please try again.");
        }
        dismiss();
    }

    /**
     * Returns this so the call can be chained after newInstance; the listener is held only in this
     * field, not in the arguments.
     */
    public SwitchQueueDialog setPlayQueueSwitchListener(PlayQueueSwitchListener playQueueSwitchListener) {
        this.mPlayQueueSwitchListener = playQueueSwitchListener;
        return this;
    }

    public interface PlayQueueSwitchListener {
        void onPlayQueueSwitch(int queueId);
    }

}
