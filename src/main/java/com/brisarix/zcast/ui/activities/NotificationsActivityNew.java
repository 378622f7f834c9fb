/*
 * Hosts LogFragment under the screen name "Alerts". Because showOverFlowButton returns false, the
 * overflow button is turned off, though an icon and a click handler that only calls the superclass
 * are still supplied.
 */
package com.brisarix.zcast.ui.activities;

import android.support.v4.app.Fragment;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.fragments.LogFragment;

public class NotificationsActivityNew extends CustomActionBarActivity {

    @Override
    protected Fragment createFragmentOne() {
        return new LogFragment();
    }

    @Override
    protected String getScreenName() {
        return "Alerts";
    }

    @Override
    protected boolean showOverFlowButton() {
        return false;
    }

    @Override
    protected int getOverflowButtonIcon() {
        return R.drawable.ic_done_all_white_24dp;
    }

    @Override
    protected void onOverflowButtonClicked(View view) {
        super.onOverflowButtonClicked(view);
    }
}
