/*
 * Lets the user pick the auto-refresh interval in whole hours on the seek bar of
 * BaseProgressDialog, accepting 1 to 24. The stored value is in milliseconds, so it is converted
 * to hours for display and back to milliseconds when saved.
 */
package com.brisarix.zcast.ui.dialogs;

import com.brisarix.zcast.application.AppSetting;

import java.util.concurrent.TimeUnit;

public class TimeIntervalSelectionDialog extends BaseProgressDialog {

    @Override
    public int getMaxSeekBarValue() {
        return 24;
    }

    @Override
    public int getCurrentSeekBarValue() {
        long intervalInMillis = AppSetting.getAutoRefreshInterval(getActivity());
        // toHours truncates, so a stored 5,400,000 ms (90 minutes) shows as 1.
        long intervalInHours = TimeUnit.MILLISECONDS.toHours(intervalInMillis);

        return (int) intervalInHours;
    }

    @Override
    public String getSelectedValueMessage(int selectedValue) {
        return "Every " + selectedValue + " hours...";
    }

    @Override
    public void onValueSelected(int value) {
        // For example 6 hours is saved as 21,600,000 ms.
        long valueInMilliSeconds = TimeUnit.HOURS.toMillis(value);
        AppSetting.setAutoRefreshInterval(getActivity(), valueInMilliSeconds);
    }

    @Override
    public boolean validateSelectedValue(int value) {
        // Accepts 1 to 24, the seek bar maximum; 0 is rejected.
        if (value > 0 && value < 25) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean showNegativeButton() {
        return false;
    }

    @Override
    public String getTitleText() {
        return "Select update interval";
    }

    @Override
    protected String getPositiveButtonText() {
        return "OK";
    }

}
