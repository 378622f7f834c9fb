/*
 * Playback settings screen. Six switches each mirror one AppSetting flag: auto remove, auto
 * delete, auto add to play queue, speed control, resume on headset reconnect, and resume on call
 * disconnect. Each switch gets its stored value before its listener is attached, and from then on
 * every toggle is written straight back through the matching AppSetting setter. Three more rows
 * open dialogs for the global playback speed and for the forward and rewind skip lengths. Those
 * rows share one click handler that tells them apart by view id.
 */
package com.brisarix.zcast.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.ui.dialogs.PlaybackSpeedDialog;
import com.brisarix.zcast.ui.dialogs.SkipSecondsSelectionDialog;

public class PlaybackSettingsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_playback_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Switch autoRemoveSwitch = (Switch) findViewById(R.id.auto_remove_switch);
        // setChecked runs before the listener is attached, so loading the stored value does not
        // fire onCheckedChanged and write the same value back.
        autoRemoveSwitch.setChecked(AppSetting.getAutoRemoveSetting(this));
        autoRemoveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every toggle, so there is no separate save step and leaving the screen
                // loses nothing.
                AppSetting.setAutoRemoveSetting(PlaybackSettingsActivity.this, isChecked);
            }
        });

        Switch autoDeleteSwitch = (Switch) findViewById(R.id.auto_delete_switch);
        // Same order as above: stored value first, listener second; the remaining switches follow
        // this pattern too.
        autoDeleteSwitch.setChecked(AppSetting.getAutoDeleteSetting(this));
        autoDeleteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSetting.setAutoDeleteSetting(PlaybackSettingsActivity.this, isChecked);
            }
        });

        Switch autoAddSwitch = (Switch) findViewById(R.id.auto_add_switch);
        autoAddSwitch.setChecked(AppSetting.getAddToPlayQueue(this));
        autoAddSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSetting.setAddToPlayQueue(PlaybackSettingsActivity.this, isChecked);
            }
        });

        Switch speedControlSwitch = (Switch) findViewById(R.id.speed_control_switch);
        speedControlSwitch.setChecked(AppSetting.getSpeedControlSetting(this));
        speedControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSetting.setSpeedControlSetting(PlaybackSettingsActivity.this, isChecked);
            }
        });

        Switch resumeOnHeadsetReconnectSwitch = (Switch) findViewById(R.id.headset_reconnect_switch);
        // The two resume flags use getters without a get prefix but are read and written back the
        // same way as the others.
        resumeOnHeadsetReconnectSwitch.setChecked(AppSetting.resumeOnHeadsetReconnect(this));
        resumeOnHeadsetReconnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSetting.setResumeOnHeadsetReconnect(PlaybackSettingsActivity.this, isChecked);
            }
        });

        Switch resumeOnCallDisconnectSwitch = (Switch) findViewById(R.id.call_disconnect_switch);
        resumeOnCallDisconnectSwitch.setChecked(AppSetting.resumeOnCallDisconnect(this));
        resumeOnCallDisconnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSetting.setResumeOnCallDisconnect(PlaybackSettingsActivity.this, isChecked);
            }
        });

        // All three rows use this activity as click listener and are told apart by view id in
        // onClick.
        findViewById(R.id.global_speed).setOnClickListener(this);
        findViewById(R.id.fast_forward).setOnClickListener(this);
        findViewById(R.id.rewind).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.global_speed: {
                // The request constant passed to newInstance is what tells the dialog which speed
                // it is editing; its simple class name is used as the fragment tag.
                PlaybackSpeedDialog.newInstance(PlaybackSpeedDialog.REQUEST_GLOBAL)
                        .show(getSupportFragmentManager(),
                                PlaybackSpeedDialog.class.getSimpleName());
                break;
            }
            case R.id.fast_forward: {
                // One dialog class serves both skip directions. The REQUEST_FORWARD and
                // REQUEST_REWIND constants choose which value it edits, and both use the same tag.
                SkipSecondsSelectionDialog.newInstance(SkipSecondsSelectionDialog.REQUEST_FORWARD).
                        show(getSupportFragmentManager(),
                                SkipSecondsSelectionDialog.class.getSimpleName());
                break;
            }

            case R.id.rewind: {
                SkipSecondsSelectionDialog.newInstance(SkipSecondsSelectionDialog.REQUEST_REWIND).
                        show(getSupportFragmentManager(),
                                SkipSecondsSelectionDialog.class.getSimpleName());
                break;
            }
        }
    }
}
