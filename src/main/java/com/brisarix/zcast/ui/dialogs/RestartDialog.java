/*
 * Builds and shows a QuestionDialog asking to restart the app after a setting change. The positive
 * button restarts through IntentUtils.restartApp with the given activity. The negative button
 * closes the dialog.
 */
package com.brisarix.zcast.ui.dialogs;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import com.brisarix.zcast.utilities.IntentUtils;

public class RestartDialog {
    /**
     * The activity is final because the anonymous listener captures it for the restart call.
     */
    public void show(final Activity context, FragmentManager fm) {
        QuestionDialog dialog = QuestionDialog.newInstance("Restart", "This setting requires app to restart, If you don't want to restart now it'll be applied automatically on next launch.");
        dialog
                .setShowNegativeButton(true)
                .setNegativeButtonText("Apply Later")
                .setPositiveButtonText("Restart Now")
                .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                    @Override
                    public void onNegativeButtonClicked(BaseDialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                        dialogFragment.showProgressView();
                    }

                    @Override
                    public void onPositiveButtonClicked(BaseDialogFragment dialogFragment) {
                        IntentUtils.restartApp(context);
                    }
                })
                .show(fm);
    }

}
