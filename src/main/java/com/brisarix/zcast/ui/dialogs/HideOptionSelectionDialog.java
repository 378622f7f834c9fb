/*
 * A seek-bar dialog for choosing a number of hours. Both the maximum and the starting value are
 * the auto-refresh interval converted from milliseconds to whole hours; for example, an interval
 * of 6 hours in milliseconds gives 6. Values from 1 to 24 pass validation.
 */
package com.brisarix.zcast.ui.dialogs;

import com.brisarix.zcast.application.AppSetting;

import java.util.concurrent.TimeUnit;

public class HideOptionSelectionDialog extends BaseProgressDialog {

    @Override
    public int getMaxSeekBarValue() {
        // toHours truncates toward zero, so an interval of 90 minutes gives a maximum of 1.
        return (int) TimeUnit.MILLISECONDS.toHours(AppSetting.
                getAutoRefreshInterval(getActivity()));
    }

    @Override
    public int getCurrentSeekBarValue() {
        return (int) TimeUnit.MILLISECONDS.toHours(AppSetting.
                getAutoRefreshInterval(getActivity()));
    }

    @Override
    public String getSelectedValueMessage(int value) {
        return "Hide unless last update failed or last update was at least " + value + " hours ago.";
    }

    @Override
    public void onValueSelected(int value) {
    }

    @Override
    public boolean validateSelectedValue(int value) {
        // Accepts 1 through 24. Because the bar's maximum equals the interval in hours, the upper
        // bound only matters when the interval is longer than 24 hours.
        return value > 0 && value < 25;
    }

    @Override
    protected boolean showNegativeButton() {
        return false;
    }

    @Override
    public String getTitleText() {
        return "Hide";
    }

    @Override
    protected String getPositiveButtonText() {
        return "OK";
    }
}
