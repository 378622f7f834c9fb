/*
 * Shows the list of newly released episodes under the title "Recent Releases" and uses the
 * overflow button as a "mark all listened" action. A tap on that button first asks ProviderHelper
 * for the number of new episodes. Only when that number is at least one does it open a
 * confirmation dialog, whose positive button marks every episode listened through ProviderHelper.
 * List taps arrive through RecyclerClickListener with an Intent as payload. That Intent is started
 * with a shared-element transition when the platform and the tapped view allow it, and as a plain
 * start otherwise.
 */
package com.brisarix.zcast.ui.activities;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.provider.feeds.ProviderHelper;
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.ui.fragments.NewReleasesFragment;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;

public class NewReleasesActivity extends CustomActionBarActivity implements RecyclerClickListener {

    @Override
    protected Fragment createFragmentOne() {
        return new NewReleasesFragment();
    }

    @Override
    protected String getScreenName() {
        return "Recent Releases";
    }

    @Override
    protected boolean showOverFlowButton() {
        return true;
    }

    @Override
    protected int getOverflowButtonIcon() {
        return R.drawable.ic_done_all_black_24dp;
    }

    @Override
    protected void onOverflowButtonClicked(View view) {
        // A count of 0 means nothing is left to mark, so no dialog is shown and the tap has no
        // effect.
        int count = ProviderHelper.getNewEpisodesCount(this);
        if (count > 0) {
            showClearConfirmation();
        }
    }

    public void showClearConfirmation() {
        QuestionDialog.newInstance("Confirm Action", "Are you sure you want to mark all new episodes as listened?")
                .setShowNegativeButton(true)
                .setNegativeButtonText("Cancel")
                .setPositiveButtonText("Mark All Listened")
                .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                    @Override
                    public void onNegativeButtonClicked(BaseDialogFragment dialogFragment) {
                        dialogFragment.dismiss();
                    }

                    @Override
                    public void onPositiveButtonClicked(BaseDialogFragment dialogFragment) {
                        ProviderHelper.markAllEpisodesListened(NewReleasesActivity.this);
                        dialogFragment.dismiss();
                    }
                })
                .show(getSupportFragmentManager());
    }

    @Override
    public void onItemClicked(int position, View view, Object object) {
        // Only an Intent payload is acted on; any other object type, or null, falls through and
        // the tap is ignored.
        if (object instanceof Intent) {
            startEpisodeDetailActivity((Intent) object, view);
        }
    }

    @Override
    public void onItemLongClicked(int position, Object object) {

    }

    private void startEpisodeDetailActivity(Intent intent, View clickedView) {
        // The platform check comes first, so the && short-circuits and getTransitionName, which
        // needs API 21, is never called on older devices. A view without a transition name also
        // takes the plain startActivity path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && clickedView.getTransitionName() != null) {
            startWithTransition(clickedView, intent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Only reached from startEpisodeDetailActivity after its API-level and transition-name checks.
     */
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)

    public void startWithTransition(View clickedView, Intent intent) {
        Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(this,
                clickedView,
                clickedView.getTransitionName()).toBundle();
        // The extra goes on the intent before startActivity so the started activity can read that
        // it was opened with a shared-element transition.
        intent.putExtra("KEY_HAS_ANIMATION", true);
        startActivity(intent, bundle);
    }
}
