/*
 * Main settings menu: six rows share one click handler. It opens the theme, download, playback,
 * contact and about screens, or, for the support row, the store listing of the premium package
 * through IntentUtils. When AppType.isPremium() is true the support container is hidden, so the
 * support row cannot be tapped.
 */
package com.brisarix.zcast.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.about.AboutActivity;
import com.brisarix.zcast.ui.about.ContactUsActivity;
import com.brisarix.zcast.utilities.AppType;
import com.brisarix.zcast.utilities.IntentUtils;

public class SettingsMainActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.setting_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.download_settings).setOnClickListener(this);
        findViewById(R.id.playback_settings).setOnClickListener(this);
        findViewById(R.id.theme_settings).setOnClickListener(this);
        findViewById(R.id.contact).setOnClickListener(this);
        findViewById(R.id.support).setOnClickListener(this);

        // Hiding the container rather than only the row also removes whatever surrounds the
        // support entry in the layout.
        if (AppType.isPremium()) {
            findViewById(R.id.support_container).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Each case starts another activity without finishing this one, so this menu stays
        // underneath and back returns to it.
        switch (view.getId()) {
            case R.id.theme_settings: {
                startActivity(new Intent(this, LookAndFeelPrefsActivity.class));
                break;
            }

            case R.id.download_settings: {
                startActivity(new Intent(this, DownloadSettingsActivity.class));
                break;
            }

            case R.id.playback_settings: {
                startActivity(new Intent(this, PlaybackSettingsActivity.class));
                break;
            }

            case R.id.contact: {
                startActivity(new Intent(this, ContactUsActivity.class));
                break;
            }

            case R.id.support: {
                // This leaves the app for the store page of the premium package instead of opening
                // a screen of this app.
                IntentUtils.openPlayStore("com.example.zcast.premium", this);
                break;
            }

            case R.id.about: {
                startActivity(new Intent(this, AboutActivity.class));
                break;
            }
        }

    }
}
