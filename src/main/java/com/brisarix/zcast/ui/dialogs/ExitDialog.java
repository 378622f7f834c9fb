/*
 * Builds a confirmation dialog warning that downloads and playback will stop. The button roles are
 * swapped: the positive button is labelled "Cancel" and only dismisses, while the negative button
 * is labelled "Exit" and calls IntentUtils.exitApp with the given activity.
 */
package com.brisarix.zcast.ui.dialogs;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import com.brisarix.zcast.utilities.IntentUtils;

public class ExitDialog {

    private void showExitDialog(final Activity activity, FragmentManager fragmentManager) {
        QuestionDialog questionDialog = QuestionDialog.newInstance("Confirm", "This will stop any active downloads as " +
                "well as active playback, do you want to continue?");
        questionDialog.setShowNegativeButton(true)
                .setNegativeButtonText("Exit")
                .setPositiveButtonText("Cancel")
                .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                    @Override
                    public void onPositiveButtonClicked(BaseDialogFragment dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeButtonClicked(BaseDialogFragment dialog) {
                        IntentUtils.exitApp(activity);
                    }
                })
                .show(fragmentManager);
    }
}
