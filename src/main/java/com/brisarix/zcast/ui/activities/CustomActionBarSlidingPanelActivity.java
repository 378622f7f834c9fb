/*
 * Gives the sliding-panel activity a custom bar with a title from getScreenName, or the app name
 * when that returns null, and a back button that finishes the activity instead of calling
 * onBackPressed.
 */
package com.brisarix.zcast.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brisarix.zcast.R;

public abstract class CustomActionBarSlidingPanelActivity extends SlidingPanelActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_custom_action_bar_sliding_panel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView screenName = (TextView) findViewById(R.id.screen_name);

        String screenNameVal = getScreenName();

        if (screenNameVal == null) screenNameVal = getString(R.string.app_name);

        screenName.setText(screenNameVal);

        View view = findViewById(R.id.secondary_back_button);

        // Layouts without the secondary back button are allowed and simply get no handler.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    protected abstract String getScreenName();
}
