/*
 * Adds a custom top bar above the single fragment: a title from getScreenName, falling back to the
 * app name when it returns null, a back button that calls onBackPressed, and an overflow button
 * that subclasses can switch on and give an icon and a click action.
 */
package com.brisarix.zcast.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisarix.zcast.R;

public abstract class CustomActionBarActivity extends BaseSingleFragmentActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_custom_action_bar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs after layout, theme and first fragment are set up, so the bar views can be looked
        // up here.
        super.onCreate(savedInstanceState);

        TextView screenName = (TextView) findViewById(R.id.screen_name);

        String screenNameVal = getScreenName();

        if (screenNameVal == null) screenNameVal = getString(R.string.app_name);

        screenName.setText(screenNameVal);

        findViewById(R.id.secondary_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView overflowButton = (ImageView) findViewById(R.id.overflow_button);

        // When switched off, the overflow button keeps whatever visibility the layout gives it and
        // gets no click handler.
        if (showOverFlowButton()) {

            overflowButton.setImageResource(getOverflowButtonIcon());
            overflowButton.setVisibility(View.VISIBLE);

            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOverflowButtonClicked(v);
                }
            });
        }
    }

    protected int getOverflowButtonIcon() {
        return R.drawable.ic_more_vert_black_24dp;
    }

    protected boolean showOverFlowButton() {
        return false;
    }

    protected void onOverflowButtonClicked(View view) {

    }

    protected abstract String getScreenName();
}
