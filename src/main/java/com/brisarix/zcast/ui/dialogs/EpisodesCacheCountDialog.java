/*
 * Lets the user choose how many episodes to keep, from 1 to 100, starting at the saved setting. A
 * valid choice updates the feeds through ProviderHelper and then saves the new global value. No
 * cancel button is shown.
 */
package com.brisarix.zcast.ui.dialogs;

import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.provider.feeds.ProviderHelper;

public class EpisodesCacheCountDialog extends BaseProgressDialog {

    @Override
    public int getMaxSeekBarValue() {
        return 100;
    }

    @Override
    public int getCurrentSeekBarValue() {
        return AppSetting.getEpisodeCacheCount(getActivity());
    }

    @Override
    public String getSelectedValueMessage(int value) {
        return String.valueOf(value);
    }

    @Override
    public void onValueSelected(int value) {
        // Feeds still on the old global value are updated first, as the query reads it.
        ProviderHelper.updateEpisodeCacheCount(getActivity(), value);
        AppSetting.saveEpisodeCacheCount(getActivity(), value);
    }

    @Override
    public boolean validateSelectedValue(int value) {
        // Zero is rejected, so with the bar at 0 the positive button only shows the base class's
        // toast.
        return value > 0;
    }

    @Override
    public String getTitleText() {
        return "Episodes to keep";
    }

    @Override
    protected boolean showNegativeButton() {
        return false;
    }
}
