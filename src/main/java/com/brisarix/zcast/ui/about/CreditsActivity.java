/*
 * Shows a static credits screen by supplying only its layout to the base activity.
 */
package com.brisarix.zcast.ui.about;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.activities.BaseActivity;

public class CreditsActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_credits;
    }
}
