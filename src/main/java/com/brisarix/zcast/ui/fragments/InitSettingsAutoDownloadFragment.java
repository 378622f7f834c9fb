/*
 * One intro page for download settings: the auto-download switch, whether downloads use Wi-Fi only
 * or any network, and the storage folder. Each choice is written to AppSetting at once, and the
 * Wi-Fi and data buttons restyle the page through configureNetworkUI. Picking a folder takes two
 * steps. Tapping the path opens StorageLocationFragment, whose chosen root path starts the
 * directory chooser activity, and that activity's result is saved and shown. The next button
 * passes control to the hosting activity as IntroPageSwitchListener.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.ui.interfaces.IntroPageSwitchListener;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class InitSettingsAutoDownloadFragment extends Fragment implements View.OnClickListener, StorageLocationFragment.StorageSelectionListener {

    /**
     * onActivityResult matches this request code to recognise the directory chooser's result.
     */
    public static final int REQUEST_DIRECTORY = 111;
    private static final String TAG = InitSettingsAutoDownloadFragment.class.getSimpleName();
    private Context mContext;
    private TextView mSelectedStorageLabel;
    private RelativeLayout mWifiButton;
    private RelativeLayout mWifiAndDataButton;
    private IntroPageSwitchListener mPageSwitchListener;
    private ImageView mWifiIcon;
    private View mWifiCheckbox;
    private ImageView mDataIcon;
    private View mDataCheckbox;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.init_settings_auto_download_fragment, container, false);

        view.findViewById(R.id.next_button).setOnClickListener(this);

        mWifiButton = (RelativeLayout) view.findViewById(R.id.wifi_button);
        mWifiAndDataButton = (RelativeLayout) view.findViewById(R.id.wifi_plus_data_button);
        mWifiIcon = (ImageView) view.findViewById(R.id.wifi_icon);
        mWifiCheckbox = view.findViewById(R.id.checkbox_wifi);
        mDataIcon = (ImageView) view.findViewById(R.id.data_icon);
        mDataCheckbox = view.findViewById(R.id.checkbox_data);

        mWifiButton.setOnClickListener(this);
        mWifiAndDataButton.setOnClickListener(this);

        mSelectedStorageLabel = (TextView) view.findViewById(R.id.selected_storage_dir);
        // Shows the saved download folder, so the label matches AppSetting before anything is
        // chosen.
        mSelectedStorageLabel.setText(AppSetting.getFileDirPath(getActivity()));
        mSelectedStorageLabel.setOnClickListener(this);

        // Highlights the button for the stored network choice.
        configureNetworkUI(AppSetting.getNetworkChoice(getActivity()));

        Switch autoDownloads = (Switch) view.findViewById(R.id.auto_download_switch);
        autoDownloads.setChecked(AppSetting.getAutoDownloadSetting(getActivity()));
        autoDownloads.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on each toggle, so the value persists even if next is never pressed.
                AppSetting.setAutoDownloadSetting(getActivity(), isChecked);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The listener is looked up on each resume. Until then, or if the activity does not
        // implement IntroPageSwitchListener, the next button does nothing.
        if (getActivity() instanceof IntroPageSwitchListener) {
            mPageSwitchListener = (IntroPageSwitchListener) getActivity();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_button:
                if (mPageSwitchListener != null) {
                    mPageSwitchListener.switchToNextPage();
                }
                break;
            case R.id.wifi_button:
                AppSetting.setNetworkChoice(getActivity(), AppSetting.Network.WIFI_ONLY);
                configureNetworkUI(AppSetting.Network.WIFI_ONLY);
                break;
            case R.id.wifi_plus_data_button:
                AppSetting.setNetworkChoice(getActivity(), AppSetting.Network.ANY_AVAILABLE);
                configureNetworkUI(AppSetting.Network.ANY_AVAILABLE);
                break;
            case R.id.selected_storage_dir:
                // Folder selection starts with the storage dialog. This fragment is its listener
                // and receives the chosen root in onStorageSelected.
                StorageLocationFragment storageLocationFragment = StorageLocationFragment.newInstance();
                storageLocationFragment.setStorageSelectionListener(this);
                storageLocationFragment.show(getFragmentManager(), null);
                break;
        }
    }

    /**
     * Marks the chosen option with a white background, a primary-coloured icon and a visible
     * check, and greys out the other option. A value other than WIFI_ONLY or ANY_AVAILABLE leaves
     * the views as they are.
     */
    private void configureNetworkUI(int networkType) {
        if (networkType == AppSetting.Network.WIFI_ONLY) {
            mWifiButton.setBackgroundResource(R.color.white);
            mWifiIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            mWifiCheckbox.setVisibility(View.VISIBLE);
            mWifiAndDataButton.setBackgroundResource(R.color.divider_color);
            mDataIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.light_gray));
            mDataCheckbox.setVisibility(View.GONE);
        } else if (networkType == AppSetting.Network.ANY_AVAILABLE) {
            mWifiAndDataButton.setBackgroundResource(R.color.white);
            mDataIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            mDataCheckbox.setVisibility(View.VISIBLE);
            mWifiButton.setBackgroundResource(R.color.divider_color);
            mWifiIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.light_gray));
            mWifiCheckbox.setVisibility(View.GONE);
        }
    }

    private void openFolderChooser(String initialDir) {
        Intent chooserIntent = new Intent(getActivity(), DirectoryChooserActivity.class);

        // The chooser opens at initialDir, the root picked in the storage dialog. It offers a new
        // folder name the user can edit and allows read-only folders.
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName("Select Download Location")
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true)
                .initialDirectory(initialDir)
                .build();

        // DirectoryChooserActivity reads its configuration from the "config" key.
        chooserIntent.putExtra("config", config);

        startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_DIRECTORY:
                // Any other result, such as a cancel, leaves the stored folder unchanged.
                if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                    handleDirectoryChoice(data.getStringExtra("selected_dir"));
                }
                break;
        }
    }

    private void handleDirectoryChoice(String dir) {
        // Persists the chosen path and shows it in the label, in the same place the value loaded
        // from AppSetting appears in onCreateView.
        AppSetting.saveFileDirPath(getActivity(), dir);
        mSelectedStorageLabel.setText(dir);
    }

    @Override
    public void onStorageSelected(String rootPath) {
        // The dialog can report back after this fragment is detached. In that case no chooser is
        // started, because startActivityForResult needs an attached fragment.
        if (!isAdded()){
            return;
        }
        openFolderChooser(rootPath);
    }
}
