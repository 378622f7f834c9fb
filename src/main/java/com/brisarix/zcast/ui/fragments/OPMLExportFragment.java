/*
 * Builds the export screen on OPMLImportFragment's list UI, filling the inherited item list from
 * the user's subscribed feeds instead of from a file. Overridden hooks supply the export screen's
 * empty-view text and icon and its action button label. The selected items are written to an OPML
 * file by OPMLWriter. A dialog then offers to send that file by email through a FileProvider URI.
 * If no app can take the send intent, a second dialog offers to open the store.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.model.OPMLItem;
import com.brisarix.zcast.parsing.OPMLWriter;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.utilities.Helper;
import com.brisarix.zcast.utilities.IntentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OPMLExportFragment extends OPMLImportFragment {

    public static final String TAG = OPMLExportFragment.class.getName();

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public OPMLExportFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Each stored feed becomes one OPML item through toOPML. With no feeds the list is left
        // untouched and the buttons are not enabled here.
        List<Feed> feeds = ProviderHelper.getAllFeeds(getActivity());
        if (feeds.size() > 0) {
            // Cleared first so that the view being created again does not append the same feeds
            // twice.
            mOPMLItems.clear();
            for (Feed item : feeds) {
                mOPMLItems.add(item.toOPML());
            }
            setupAdapter();
            enableButtons();
        }
    }

    @Override
    protected String getEmptyViewTitle() {
        return "OPML Export";
    }

    @Override
    protected String getEmptyViewMessage() {
        return "You don't have any subscriptions to export.";
    }

    @Override
    protected int getEmptyViewIcon() {
        return R.drawable.ic_broken_image_black_48dp;
    }

    @Override
    protected boolean showEmptyButton() {
        return false;
    }

    @Override
    protected String getActionButtonText() {
        // Replaces the action button's label on the export screen.
        return "EXPORT";
    }

    @Override
    protected void processSelectedFeeds(ArrayList<OPMLItem> selectedFeeds) {
        try {
            // Kept final so the dialog's click listener can capture the saved path. Any failure
            // while writing skips the dialog and shows a toast instead.
            final String saveFile = OPMLWriter.writeToOPML(getActivity(), selectedFeeds);
            QuestionDialog.newInstance("Successful",
                    "OPML File has been saved to: \n" +
                            saveFile +
                            "\n Send via Email?")
                    .setShowNegativeButton(true)
                    .setNegativeButtonText("CLOSE")
                    .setPositiveButtonText("SEND")
                    .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                        @Override
                        public void onNegativeButtonClicked(BaseDialogFragment dialogFragment) {
                            dialogFragment.dismiss();
                        }

                        @Override
                        public void onPositiveButtonClicked(BaseDialogFragment dialogFragment) {
                            dialogFragment.dismiss();
                            // The activity is looked up at click time, so sending uses whatever
                            // activity the fragment is attached to then.
                            sendViaEmail(getActivity(), saveFile);
                        }
                    }).show(getFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
            Helper.makeShortToast(getActivity(), "Failed to export OPML file, try again!");
        }
    }

    private void sendViaEmail(Context context, String opmlFilePath) {
        try {
            File file = new File(opmlFilePath);
            // The file is checked again at send time, since it may have been removed after it was
            // written.
            if (file.exists()) {
                // The authority is the app's package name plus ".provider", which must match the
                // authority of a declared FileProvider for this call to succeed.
                Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", file);
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("vnd.android.cursor.dir/email");
                Log.i("Email OPML", file.getAbsolutePath());
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " OPML Export");

                // Checks that at least one activity can handle the send intent before starting a
                // chooser for it.
                List<ResolveInfo> list = context.getPackageManager().
                        queryIntentActivities(emailIntent, 0);

                if (list.size() > 0) {
                    Intent chooser = Intent.createChooser(emailIntent, "Send email...");
                    startActivity(chooser);
                } else {
                    // The fragment manager is null when the fragment is detached; in that case the
                    // dialog is skipped.
                    if (getFragmentManager() != null) {
                        showNoEmailClientDialog(getActivity(), getFragmentManager());
                    }
                }
            } else {
                Helper.makeShortToast(context, "Opml file does not exist, Skipping...");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Helper.makeShortToast(context, "Failed because of an error.");
        }
    }

    /**
     * The negative button only dismisses the dialog. The positive button asks IntentUtils to open
     * the store page for the fixed package id.
     */
    public void showNoEmailClientDialog(final Context context, FragmentManager fm) {
        QuestionDialog.newInstance("No Email Client", context.getString(R.string.no_email_client_msg))
                .setShowNegativeButton(true)
                .setNegativeButtonText(context.getString(R.string.later))
                .setPositiveButtonText(context.getString(R.string.go_to_play_store))
                .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                    @Override
                    public void onNegativeButtonClicked(BaseDialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                    }

                    @Override
                    public void onPositiveButtonClicked(BaseDialogFragment dialogFragment) {
                        IntentUtils.openPlayStore("com.google.android.gm", context);
                    }
                }).show(fm);

    }
}
