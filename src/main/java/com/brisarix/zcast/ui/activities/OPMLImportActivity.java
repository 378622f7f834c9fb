/*
 * Supplies OPMLImportFragment as this screen's fragment under the title "OPML Import"; the
 * activity adds no import logic of its own.
 */
package com.brisarix.zcast.ui.activities;

import android.support.v4.app.Fragment;

import com.brisarix.zcast.ui.fragments.OPMLImportFragment;

public class OPMLImportActivity extends CustomActionBarActivity {

    @Override
    protected Fragment createFragmentOne() {
        return new OPMLImportFragment();
    }

    @Override
    protected String getScreenName() {
        return "OPML Import";
    }
}
