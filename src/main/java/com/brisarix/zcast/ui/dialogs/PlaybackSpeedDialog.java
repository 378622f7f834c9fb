/*
 * Shows a seek-bar dialog for choosing a playback speed, picked by the request code passed to
 * newInstance. The target is either the global default kept in AppSetting or the speed of the
 * player currently in PlayQueueManager. onCreate reads the starting speed for that target, and the
 * seek bar is fed through ConverterUtils conversions between floats and ints. onValueSelected
 * writes the chosen speed back to the same target.
 */
package com.brisarix.zcast.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.playback.AudioPlayer;
import com.brisarix.zcast.playback.PlayQueueManager;
import com.brisarix.zcast.utilities.ConverterUtils;
import com.brisarix.zcast.utilities.Helper;

public class PlaybackSpeedDialog extends BaseProgressDialog {

    /**
     * Key for the request code in the arguments bundle; REQUEST_GLOBAL and REQUEST_NOW are the
     * only values the dialog acts on.
     */
    public static final String REQUEST_CODE = "REQUEST_CODE";
    public static final int REQUEST_GLOBAL = 98;
    public static final int REQUEST_NOW = 99;

    private int mRequestCode;
    private float mCurrentSpeed;

    public static PlaybackSpeedDialog newInstance(int requestCode) {
        Bundle args = new Bundle();
        args.putInt(REQUEST_CODE, requestCode);

        PlaybackSpeedDialog fragment = new PlaybackSpeedDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mRequestCode = getArguments().getInt(REQUEST_CODE);
        // Stays 0 when the request code matches neither target or when nothing is playing.
        this.mCurrentSpeed = 0;

        if (mRequestCode == REQUEST_GLOBAL) {
            mCurrentSpeed = AppSetting.getGlobalSpeed(getActivity());
        } else if (mRequestCode == REQUEST_NOW) {
            AudioPlayer nowPlaying = PlayQueueManager.getInstance().getNowPlaying();

            if (nowPlaying != null) {
                mCurrentSpeed = nowPlaying.getCurrentSpeed();
            }
        }
    }

    @Override
    public int getMaxSeekBarValue() {
        // Seek bar positions run up to 25; their meaning as speeds comes from
        // ConverterUtils.intToFloat.
        return 25;
    }

    @Override
    public int getCurrentSeekBarValue() {
        return ConverterUtils.floatToInt(mCurrentSpeed);
    }

    @Override
    public String getSelectedValueMessage(int selectedValue) {
        return ConverterUtils.intToFloat(selectedValue) + "x";
    }

    @Override
    public void onValueSelected(int selectedValue) {
        float selectedFloat = ConverterUtils.intToFloat(selectedValue);

        if (mRequestCode == REQUEST_NOW) {
            AudioPlayer nowPlaying = PlayQueueManager.getInstance().getNowPlaying();

            if (nowPlaying != null) {
                try {
                    // A failure from the player is printed and its message shown as a short toast
                    // instead of propagating.
                    nowPlaying.setPlaybackRate(selectedFloat);
                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.makeShortToast(getActivity(), e.getMessage());
                }
            }
        } else if (mRequestCode == REQUEST_GLOBAL) {
            AppSetting.setGlobalSpeed(getActivity(), selectedFloat);
        }
    }

    @Override
    public boolean validateSelectedValue(int selectedValue) {
        // Every position is accepted, including 0.
        return true;
    }

    @Override
    protected boolean showNegativeButton() {
        return false;
    }

    @Override
    public String getTitleText() {
        // Any code other than REQUEST_GLOBAL shows the plain title.
        return mRequestCode == REQUEST_GLOBAL ? "Global Playback Speed" : "Playback Speed";
    }

    @Override
    protected String getPositiveButtonText() {
        return "SET";
    }
}
