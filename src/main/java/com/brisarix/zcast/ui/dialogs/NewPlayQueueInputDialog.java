/*
 * Creates a named custom play queue from the typed text. On the positive button, empty input is
 * ignored. A non-premium user with two or more queues is shown an upsell dialog instead. A name
 * that already exists produces a toast. Otherwise the progress view is shown, the playlist is
 * added, and on success the optional listener is notified and the dialog closes; on failure the
 * input view returns with an error toast.
 */
package com.brisarix.zcast.ui.dialogs;

import android.support.annotation.NonNull;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.utilities.AppType;
import com.brisarix.zcast.utilities.IntentUtils;

public class NewPlayQueueInputDialog extends BaseInputDialog {
    private static final String TAG = NewPlayQueueInputDialog.class.getSimpleName();

    private NewPlayQueueListener mNewPlayQueueListener;

    @Override
    @NonNull
    protected String getExistingText() {
        return "";
    }

    @Override
    @NonNull
    protected String getTitleText() {
        return "Create Custom Play Queue";
    }

    @Override
    protected String getPositiveButtonText() {
        return "Create";
    }

    @Override
    protected String getNegativeButtonText() {
        return "Cancel";
    }

    @Override
    protected void onNegativeButtonClicked(View v) {
        dismiss();
    }

    @Override
    protected void onPositiveButtonClicked(View v) {
        if (mInput.getText().length() > 0) {
            // The limit is checked before the duplicate-name check, so a non-premium user who
            // already has two queues sees the upsell even when the typed name is taken.
            if (!AppType.isPremium() && ProviderHelper.getQueuesCount() >= 2) {
                showPlusDialog();
            } else if (!ProviderHelper.queueExists(mInput.getText().toString())) {
                showProgressView();
                if (ProviderHelper.addNewPlaylist(getContext(), mInput.getText().toString(), false)) {
                    // The listener is optional; the queue is created whether or not one is set.
                    if (mNewPlayQueueListener != null)
                        mNewPlayQueueListener.onNewPlayQueueCreated();
                    dismiss();
                } else {
                    resetUI();
                    showToast("Failed to create play queue, please try again later.");
                }
            } else {
                showToast("A play queue with same name exists already, please type in a " +
                        "different name.");
            }
        }
    }

    /**
     * Both choices close only the upsell dialog, so the input dialog stays open underneath; "Get
     * Plus Version" also opens the store listing for the premium package through IntentUtils.
     */
    private void showPlusDialog() {
        QuestionDialog questionDialog = QuestionDialog.newInstance("CastBack Plus", "Free version is limited " +
                "to only one custom play queue. " + getString(R.string.get_plus_msg));
        questionDialog.setShowNegativeButton(true)
                .setNegativeButtonText("No Thanks")
                .setPositiveButtonText("Get Plus Version")
                .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                    @Override
                    public void onPositiveButtonClicked(BaseDialogFragment dialog) {
                        IntentUtils.openPlayStore("com.brisarix.zcast.premium", getActivity());
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeButtonClicked(BaseDialogFragment dialog) {
                        dialog.dismiss();
                    }
                })
                .show(getFragmentManager());
    }

    public NewPlayQueueInputDialog setNewPlayQueueListener(NewPlayQueueListener listener) {
        mNewPlayQueueListener = listener;
        return this;
    }

    public interface NewPlayQueueListener {
        void onNewPlayQueueCreated();
    }

}
