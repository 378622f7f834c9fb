/*
 * One intro page for feed refresh. A switch turns automatic refreshing on or off and enables the
 * Croller dial to match, and the dial sets the interval in whole hours. The switch is saved on
 * each toggle. The interval is written only when next is pressed, converted from the dial's hours
 * back to milliseconds.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.ui.croller.Croller;
import com.brisarix.zcast.ui.interfaces.IntroPageSwitchListener;

import java.util.concurrent.TimeUnit;

public class InitSettingsAutoUpdateFragment extends Fragment implements Croller.onProgressChangedListener {

    private static final String TAG = InitSettingsAutoUpdateFragment.class.getSimpleName();
    private Context mContext;
    private IntroPageSwitchListener mPageSwitchListener;
    private Croller mCroller;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.init_settings_auto_update_fragment, container, false);
        mCroller = (Croller) view.findViewById(R.id.croller);

        mCroller.setOnProgressChangedListener(this);

        // The stored interval is in milliseconds and the dial counts hours. toHours truncates, so
        // 21,600,000 ms gives 6 while 5,400,000 ms (1.5 hours) gives 1.
        long autoRefreshInterval = AppSetting.getAutoRefreshInterval(getActivity());
        int progress = (int) TimeUnit.MILLISECONDS.toHours(autoRefreshInterval);
        mCroller.setProgress(progress);
        view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the dial's hours as milliseconds, so a progress of 6 becomes 21,600,000
                // ms, then moves on if a listener is present.
                AppSetting.setAutoRefreshInterval(getActivity(), TimeUnit.HOURS.toMillis(mCroller.getProgress()));
                if (mPageSwitchListener != null) {
                    mPageSwitchListener.switchToNextPage();
                }
            }
        });

        Switch checkForUpdates = (Switch) view.findViewById(R.id.updates_switch);
        // Starts from the stored setting, with the dial enabled to match.
        checkForUpdates.setChecked(AppSetting.getAutoRefreshSetting(getActivity()));
        mCroller.setEnabled(checkForUpdates.isChecked());
        checkForUpdates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSetting.setAutoRefreshSetting(getActivity(), isChecked);
                if (isChecked) {
                    mCroller.setEnabled(true);
                } else {
                    mCroller.setEnabled(false);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The listener is resolved on each resume. Until then, or if the activity does not
        // implement IntroPageSwitchListener, next only saves the interval.
        if (getActivity() instanceof IntroPageSwitchListener) {
            mPageSwitchListener = (IntroPageSwitchListener) getActivity();
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        // Turns the dial value into its label, so a progress of 6 reads "Every 6 hrs".
        mCroller.setLabel("Every "+progress + " hrs");
    }
}
