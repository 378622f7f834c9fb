/*
 * Shows a seek-bar dialog for the rewind or fast-forward skip length, picked by the request code
 * given to newInstance. The starting position comes from the AppSetting preference for that
 * direction. The chosen number of seconds must be above zero, is capped by a seek-bar maximum of
 * 60, and is saved back to the same preference.
 */
package com.brisarix.zcast.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.brisarix.zcast.application.AppSetting;

public class SkipSecondsSelectionDialog extends BaseProgressDialog {

    public static final String REQUEST_CODE = "REQUEST_CODE";
    public static final int REQUEST_REWIND = 98;
    public static final int REQUEST_FORWARD = 99;

    private int mRequestCode;

    public static SkipSecondsSelectionDialog newInstance(int requestCode) {
        Bundle args = new Bundle();
        args.putInt(REQUEST_CODE, requestCode);

        SkipSecondsSelectionDialog fragment = new SkipSecondsSelectionDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequestCode = getArguments().getInt(REQUEST_CODE);
    }

    @Override
    public int getMaxSeekBarValue() {
        return 60;
    }

    @Override
    public int getCurrentSeekBarValue() {
        // The stored preference is divided by 1000 with integer division to get the position, so
        // 15500 becomes 15.
        return (mRequestCode == REQUEST_REWIND ? AppSetting.getBackwardSeekPreference(getActivity()) : AppSetting.getForwardSeekPreference(getActivity())) / 1000;
    }

    @Override
    public String getSelectedValueMessage(int selectedValue) {
        return selectedValue + " Seconds";
    }

    @Override
    public void onValueSelected(int selectedValue) {
        // Any code other than REQUEST_REWIND is treated as forward.
        if (mRequestCode == REQUEST_REWIND) {
            AppSetting.saveBackwardSeekPreference(getActivity(), selectedValue);
        } else {
            AppSetting.saveForwardSeekPreference(getActivity(), selectedValue);
        }
    }

    @Override
    public boolean validateSelectedValue(int selectedValue) {
        // Rejects 0, so a saved skip is always at least one second.
        return selectedValue > 0;
    }

    @Override
    protected boolean showNegativeButton() {
        return false;
    }

    @Override
    public String getTitleText() {
        return mRequestCode == REQUEST_REWIND ? "Rewind" : "Fast Forward";
    }

    @Override
    protected String getPositiveButtonText() {
        return "Done";
    }
}
