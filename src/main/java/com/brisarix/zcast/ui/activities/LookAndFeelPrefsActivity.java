/*
 * Preference screen for theme, font, notification style and the order of the download screen's
 * sections. The theme and font rows open their own screens, and their labels are filled once in
 * onCreate. The notification switch saves the setting and asks the player service to rebuild its
 * notification. The order switch only saves its setting; leaving the screen then offers a restart
 * if the value differs from the one read on entry.
 */
package com.brisarix.zcast.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Theme;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.ui.dialogs.RestartDialog;

public class LookAndFeelPrefsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Value read in onCreate, kept so onBackPressed can detect a change made on this screen.
     */
    private boolean mShowDownloadListFirst;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_look_and_feel_prefs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.theme_settings).setOnClickListener(this);
        updateSelectedThemeView();

        boolean systemStyleNotification = AppSetting.shouldUseDefaultNotificationStyle(this);
        Switch systemStyleNotificationSwitch = (Switch) findViewById(R.id.system_style_notification_switch);
        systemStyleNotificationSwitch.setChecked(systemStyleNotification);
        systemStyleNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSetting.setUseDefaultNotificationStyle(LookAndFeelPrefsActivity.this, isChecked);
                try {
                    // The setting is saved first, so it persists even when reaching the player
                    // service throws; that exception is printed and ignored.
                    PlayQueueManager.getInstance().getAudioPlayerService().refreshNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mShowDownloadListFirst = AppSetting.showDownloadListFirst(this);
        Switch downloadSectionsOrderSwitch = (Switch) findViewById(R.id.download_screen_order_switch);
        downloadSectionsOrderSwitch.setChecked(mShowDownloadListFirst);
        downloadSectionsOrderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSetting.setShowDownloadListFirst(LookAndFeelPrefsActivity.this, isChecked);
            }
        });

        findViewById(R.id.fonts).setOnClickListener(this);
        updateSelectedFontsView();
    }

    /**
     * Called only from onCreate here, so the label shows the font stored at creation.
     */
    private void updateSelectedFontsView() {
        TextView selectedFontLabel = (TextView) findViewById(R.id.selected_font);
        selectedFontLabel.setText(AppSetting.getFontSetting(this));
    }

    protected void updateSelectedThemeView() {
        TextView selectedTheme = (TextView) findViewById(R.id.selected_theme);
        int theme = AppSetting.getSelectedTheme(this);
        // A stored value matching none of the four theme constants leaves the label text
        // unchanged.
        switch (theme) {
            case Theme.LIGHT:
                selectedTheme.setText("Light");
                break;
            case Theme.DARK:
                selectedTheme.setText("Dark");
                break;
            case Theme.BLACK:
                selectedTheme.setText("Black");
                break;
            case Theme.CUSTOM:
                selectedTheme.setText("Custom");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.theme_settings:
                startActivity(new Intent(this, ThemeSelectionActivity.class));
                break;
            case R.id.fonts:
                startActivity(new Intent(this, FontsPreviewActivity.class));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Toggling the switch twice restores the entry value, so no restart dialog appears and
        // back behaves normally.
        if (AppSetting.showDownloadListFirst(this) != mShowDownloadListFirst) {
            new RestartDialog().show(this, getSupportFragmentManager());
        } else {
            super.onBackPressed();
        }
    }
}
