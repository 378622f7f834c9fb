/*
 * Collects a feed URL and asks FeedMgr to fetch it, listening on the FeedMgr cache for the
 * outcome. The listener is registered in onCreate and removed on success and in dismiss. Success
 * opens FeedDetailActivity for the feed and closes the dialog. Failure shows the error and resets
 * the input UI.
 */
package com.brisarix.zcast.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.ui.activities.FeedDetailActivity;
import com.brisarix.zcast.utilities.FeedMgr;

public class RSSInputDialog extends BaseInputDialog implements FeedMgr.FeedsCacheListener {
    private static final String TAG = RSSInputDialog.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeedMgr.get().registerCacheListener(this);
    }

    @NonNull
    @Override
    protected String getExistingText() {
        return "";
    }

    @NonNull
    @Override
    protected String getTitleText() {
        return "Add RSS Feed";
    }

    @Override
    protected String getPositiveButtonText() {
        return "Add";
    }

    @Override
    protected String getNegativeButtonText() {
        return "Cancel";
    }

    @Override
    public void onAddedToCache(Feed feed) {
        // The callback can arrive after the fragment is detached; it is dropped then, since
        // starting an activity needs an attached fragment.
        if (!isAdded()) {
            return;
        }

        FeedMgr.get().unregisterCacheListener(this);
        startActivity(
                new Intent(getActivity(), FeedDetailActivity.class)
                        .putExtra("KEY_FEED_XML_URL", feed.getUrl())
        );

        dismiss();
    }

    @Override
    public void onCacheTaskFailed(String url, String error) {
        if (!isAdded()) {
            return;
        }

        // The listener stays registered, so the user can edit the URL and try again.
        showToast(error);
        resetUI();
    }

    @Override
    protected void onNegativeButtonClicked(View view) {
        dismiss();
    }

    @Override
    protected void onPositiveButtonClicked(View view) {
        // Empty input is ignored; the progress view is shown before the fetch starts.
        if (mInput.getText().length() > 0) {
            showProgressView();
            FeedMgr.get().fetchRSS(getContext(), mInput.getText().toString(), false);
        }
    }

    @Override
    public void dismiss() {
        // Removing the listener here covers every close that calls dismiss, including the Cancel
        // button.
        FeedMgr.get().unregisterCacheListener(this);
        super.dismiss();
    }
}
