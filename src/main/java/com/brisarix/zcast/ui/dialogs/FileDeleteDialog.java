/*
 * Asks for confirmation before deleting an episode's downloaded file. The button roles are
 * swapped: the negative button, labelled "Delete", does the work, and the positive button,
 * labelled "Cancel", only dismisses. If the file is deleted, the episode row is marked as stopped
 * and not downloaded, and a toast confirms it. If deletion fails, the row is left unchanged and an
 * error toast appears. The dialog closes in both cases.
 */
package com.brisarix.zcast.ui.dialogs;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.brisarix.zcast.model.Download;
import com.brisarix.zcast.model.Episode;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.utilities.FileUtilities;
import com.brisarix.zcast.utilities.Helper;

public class FileDeleteDialog {

    public static void show(final FragmentManager fragmentManager,
                                   final Context ctx,
                                   final Episode episode) {
        // episode is dereferenced here, so it must not be null.
        String deleteMsg = "Are you sure you want to delete '" + episode.getTitle() + "' ?";
        QuestionDialog questionDialog = QuestionDialog.newInstance("Confirm Delete", deleteMsg);
        questionDialog.setShowNegativeButton(true)
                .setNegativeButtonText("Delete")
                .setPositiveButtonText("Cancel")
                .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                    @Override
                    public void onPositiveButtonClicked(BaseDialogFragment dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeButtonClicked(BaseDialogFragment dialog) {
                        boolean deleted = FileUtilities.deleteFile(episode.getFilePath());
                        if (deleted) {
                            // Only these two columns are written, so the rest of the episode
                            // record, including its file path, is not changed by this update.
                            ContentValues cv = new ContentValues();
                            cv.put("DOWNLOAD_STATUS", Download.STOPPED);
                            cv.put("DOWNLOADED", 0);
                            ProviderHelper.updateEpisode(episode.getId(), cv);
                            Helper.makeShortToast(ctx, "Deleted " + episode.getTitle());
                        } else {
                            Helper.makeShortToast(ctx, "Error deleting " + episode.getTitle());
                        }
                        dialog.dismiss();
                    }
                })
                .show(fragmentManager);
    }
}
