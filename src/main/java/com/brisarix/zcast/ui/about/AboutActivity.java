/*
 * Screen that fills the app name and version labels from string resources and opens
 * CreditsActivity when the credits view is tapped. It supplies its layout through getLayoutResId.
 */
package com.brisarix.zcast.ui.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.activities.BaseActivity;

/**
 * Shows the app name and version, and opens the credits.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.app_name_label)).setText(getString(R.string.app_name));
        ((TextView) findViewById(R.id.version_label)).setText("Version " + getString(R.string.version_name));
        // The activity itself is the click listener, so every click it handles arrives in onClick.
        findViewById(R.id.credits).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The id check lets other views share this listener without starting the credits screen.
        if (view.getId() == R.id.credits) {
            startActivity(new Intent(this, CreditsActivity.class));
        }
    }
}
