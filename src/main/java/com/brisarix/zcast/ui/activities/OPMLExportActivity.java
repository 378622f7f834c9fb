/*
 * Supplies OPMLExportFragment as this screen's fragment under the title "Select Feeds to Export";
 * the activity adds no export logic itself.
 */
package com.brisarix.zcast.ui.activities;

import android.support.v4.app.Fragment;

import com.brisarix.zcast.ui.fragments.OPMLExportFragment;

public class OPMLExportActivity extends CustomActionBarActivity {

    @Override
    protected Fragment createFragmentOne() {
        return new OPMLExportFragment();
    }

    @Override
    protected String getScreenName() {
        return "Select Feeds to Export";
    }
}
