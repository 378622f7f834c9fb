/*
 * Hosts the theme selection fragment in a layout with its own back button and forwards
 * colour-picker dialog results to that fragment.
 */
package com.brisarix.zcast.ui.activities;

import android.support.v4.app.Fragment;
import android.view.View;

import com.jrummyapps.android.colorpicker.ColorPickerDialogListener;
import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.fragments.ThemeSelectionFragment;

public class ThemeSelectionActivity extends BaseSingleFragmentActivity implements ColorPickerDialogListener {

    private static final String TAG = ThemeSelectionActivity.class.getSimpleName();

    private ThemeSelectionFragment mThemeSelectionFragment;

    @Override
    protected Fragment createFragmentOne() {
        // The fragment is kept in a field so onColorSelected can pass picked colours to it.
        mThemeSelectionFragment = new ThemeSelectionFragment();
        return mThemeSelectionFragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_theme_selection;
    }

    @Override
    protected void initUI() {
        super.initUI();
        final View backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // Exceptions from the fragment, including those from the field still being null, are
        // printed and swallowed, so a failed colour update does not end the screen.
        try {
            mThemeSelectionFragment.onColorSelectedByUser(dialogId, color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
