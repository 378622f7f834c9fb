/*
 * Shows a single FontSelectionFragment under the custom action bar and reports "Select Font" as
 * its screen name.
 */
package com.brisarix.zcast.ui.activities;

import android.support.v4.app.Fragment;

import com.brisarix.zcast.ui.fragments.FontSelectionFragment;

public class FontsPreviewActivity extends CustomActionBarActivity {

    @Override
    protected Fragment createFragmentOne() {
        return FontSelectionFragment.newInstance();
    }

    @Override
    protected String getScreenName() {
        return "Select Font";
    }
}
