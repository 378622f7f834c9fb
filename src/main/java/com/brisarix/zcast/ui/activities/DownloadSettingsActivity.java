/*
 * Shows and edits the download and refresh preferences held in AppSetting: auto-refresh and
 * auto-download switches, refresh interval, network type, download folder and how many episodes to
 * keep. Each row opens a dialog or chooser, and when it closes the value is read back from
 * AppSetting and the matching summary is redrawn, so the summaries show stored values. Changes to
 * auto-refresh or its interval go to IntentUtils.setupAutoUpdates to set, cancel or update the
 * refresh alarm. Choosing a folder takes two steps: a storage fragment reports a root path, then a
 * directory chooser started for result returns the final path.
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
import com.brisarix.zcast.ui.dialogs.BaseDialogFragment;
import com.brisarix.zcast.ui.dialogs.EpisodesCacheCountDialog;
import com.brisarix.zcast.ui.dialogs.NoTitleDialogFragment;
import com.brisarix.zcast.ui.dialogs.QuestionDialog;
import com.brisarix.zcast.ui.dialogs.TimeIntervalSelectionDialog;
import com.brisarix.zcast.ui.fragments.StorageLocationFragment;
import com.brisarix.zcast.utilities.IntentUtils;

import java.util.concurrent.TimeUnit;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class DownloadSettingsActivity extends BaseActivity
        implements View.OnClickListener, StorageLocationFragment.StorageSelectionListener {

    private static final String TAG = DownloadSettingsActivity.class.getSimpleName();
    /**
     * Request code that ties the directory chooser's result back to onActivityResult.
     */
    public static final int REQUEST_DIRECTORY = 111;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_download_settins;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.update_interval).setOnClickListener(this);
        findViewById(R.id.network_type).setOnClickListener(this);
        findViewById(R.id.download_location).setOnClickListener(this);
        findViewById(R.id.episodes_to_keep).setOnClickListener(this);

        Switch autoUpdate = (Switch) findViewById(R.id.auto_update_switch);
        // The stored state is applied before the listener is attached, so restoring it neither
        // rewrites the setting nor sends an alarm request.
        autoUpdate.setChecked(AppSetting.getAutoRefreshSetting(this));
        setupAutoDependentViews(autoUpdate.isChecked());
        autoUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSetting.setAutoRefreshSetting(DownloadSettingsActivity.this, isChecked);
                setupAutoDependentViews(isChecked);
                // The alarm action follows the new state: switching on sets the alarm and
                // switching off cancels it.
                IntentUtils.setupAutoUpdates(DownloadSettingsActivity.this,
                        isChecked ? "AUTO_REFRESH_SET_ALARM" : "AUTO_REFRESH_CANCEL_ALARM"
                );
            }
        });

        Switch autoDownload = (Switch) findViewById(R.id.auto_download_switch);
        autoDownload.setChecked(AppSetting.getAutoDownloadSetting(this));
        autoDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSetting.setAutoDownloadSetting(DownloadSettingsActivity.this, isChecked);
            }
        });

        setCurrentNetworkSummary();
        setUpdateIntervalSummary();
        setSelectedDownloadLocationSummary();
        setEpisodesCacheCountVal();
    }

    /**
     * Fills the format placeholder of the string resource with the stored cache count.
     */
    private void setEpisodesCacheCountVal() {
        TextView selectedCacheCount = (TextView) findViewById(R.id.episodes_to_keep_val);
        selectedCacheCount.setText(String.format(
                getString(R.string.selected_episode_cache_count),
                AppSetting.getEpisodeCacheCount(this)
        ));
    }

    /**
     * Shows the rows that depend on auto-refresh only while it is on; GONE removes them from the
     * layout rather than just hiding them.
     */
    protected void setupAutoDependentViews(boolean enabled) {
        if (enabled)
            findViewById(R.id.auto_dependent_container).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.auto_dependent_container).setVisibility(View.GONE);
    }

    private void setCurrentNetworkSummary() {
        int currentSelected = AppSetting.getNetworkChoice(this);
        TextView selectedNetwork = (TextView) findViewById(R.id.selected_network);
        // Any stored value other than WIFI_ONLY is shown as cellular plus Wi-Fi.
        if (currentSelected == AppSetting.Network.WIFI_ONLY) {
            selectedNetwork.setText("Wifi Only");
        } else {
            selectedNetwork.setText("Cellular Data + Wifi");
        }
    }

    private void setUpdateIntervalSummary() {
        long interval = AppSetting.getAutoRefreshInterval(this);
        TextView selectedInterval = (TextView) findViewById(R.id.selected_interval);
        // The stored interval is in milliseconds and is truncated to whole hours. For example,
        // 21600000 gives "Every 6 hours..." and 5400000 (90 minutes) gives "Every 1 hours...".
        long hours = TimeUnit.MILLISECONDS.toHours(interval);
        selectedInterval.setText("Every " + hours + " hours...");
    }

    private void setSelectedDownloadLocationSummary() {
        String currentPath = AppSetting.getFileDirPath(this);
        TextView selectedLocation = (TextView) findViewById(R.id.selected_download_location);
        selectedLocation.setText(currentPath);
    }

    /**
     * Called by StorageLocationFragment once the user picks a storage root; the folder chooser
     * then opens at that root.
     */
    @Override
    public void onStorageSelected(String rootPath) {
        openFolderChooser(rootPath);
    }

    private void openFolderChooser(String initialDir) {
        final Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);

        // Read-only directories can be chosen, and the suggested new folder name can be edited.
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName("Select Download Location")
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true)
                .initialDirectory(initialDir)
                .build();

        chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);

        startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result that carries a selected directory is handled; a cancelled chooser leaves
        // the saved path unchanged.
        if (requestCode == REQUEST_DIRECTORY && resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
            handleDirectoryChoice(data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR));
        }
    }

    /**
     * Saves the path first, so the summary, which reads AppSetting, shows the new folder.
     */
    private void handleDirectoryChoice(String dir) {
        AppSetting.saveFileDirPath(this, dir);
        setSelectedDownloadLocationSummary();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update_interval:
                // Captured before the dialog opens. After dismissal the alarm is rescheduled only
                // if the stored interval changed, while the summary is redrawn either way.
                final long previousUpdateInterval = AppSetting.getAutoRefreshInterval(this);
                TimeIntervalSelectionDialog timeIntervalSelectionDialog = new TimeIntervalSelectionDialog();
                timeIntervalSelectionDialog.setDismissListener(new NoTitleDialogFragment.DismissListener() {
                    @Override
                    public void onDialogDismissed() {
                        long newUpdateInterval = AppSetting.getAutoRefreshInterval(DownloadSettingsActivity.this);
                        if (previousUpdateInterval != newUpdateInterval) {
                            IntentUtils.setupAutoUpdates(DownloadSettingsActivity.this, "AUTO_REFRESH_UPDATE_ALARM");
                        }
                        setUpdateIntervalSummary();
                    }
                }).show(getSupportFragmentManager(), TimeIntervalSelectionDialog.class.getSimpleName());
                break;
            case R.id.network_type:
                // The negative button stores ANY_AVAILABLE and the positive button stores
                // WIFI_ONLY; each redraws the summary and dismisses the dialog itself.
                QuestionDialog.newInstance(
                        "Network type",
                        "Select whether to use Cellular data or Wifi only to download new episodes."
                ).setShowNegativeButton(true)
                        .setNegativeButtonText("Cellular Data + Wifi")
                        .setPositiveButtonText("Wifi Only")
                        .setDialogClickListener(new BaseDialogFragment.DialogClickListener() {
                            @Override
                            public void onNegativeButtonClicked(BaseDialogFragment baseDialogFragment) {
                                AppSetting.setNetworkChoice(DownloadSettingsActivity.this, AppSetting.Network.ANY_AVAILABLE);
                                setCurrentNetworkSummary();
                                baseDialogFragment.dismiss();
                            }

                            @Override
                            public void onPositiveButtonClicked(BaseDialogFragment baseDialogFragment) {
                                AppSetting.setNetworkChoice(DownloadSettingsActivity.this, AppSetting.Network.WIFI_ONLY);
                                setCurrentNetworkSummary();
                                baseDialogFragment.dismiss();
                            }
                        }).show(getSupportFragmentManager());
                break;
            case R.id.download_location:
                // The fragment reports its choice through onStorageSelected, which this activity
                // implements.
                StorageLocationFragment storageLocationFragment = StorageLocationFragment.newInstance();
                storageLocationFragment.show(getSupportFragmentManager(), null);
                break;
            case R.id.episodes_to_keep:
                EpisodesCacheCountDialog episodesCacheCountDialog = new EpisodesCacheCountDialog();
                episodesCacheCountDialog.setDismissListener(new NoTitleDialogFragment.DismissListener() {
                    @Override
                    public void onDialogDismissed() {
                        // Reads the count from AppSetting again after the dialog closes, whatever
                        // was chosen.
                        setEpisodesCacheCountVal();
                    }
                }).show(getSupportFragmentManager());
                break;
        }
    }

}
