/*
 * Offers three ways to hide the schedule card. Each of its own buttons saves a different constant
 * through AppSetting.saveScheduleCardSetting and closes the dialog. The base positive and negative
 * buttons are hidden. The three buttons are wired to this class's onClick in
 * onCreateDialogContent, and that onClick replaces the base version, so the base button and
 * success-view handling no longer runs.
 */
package com.brisarix.zcast.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;

public class MultipleOptionsDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = MultipleOptionsDialog.class.getSimpleName();

    /**
     * These values are persisted, so settings that were already saved keep their old numbers;
     * renumbering would change how those stored choices are read.
     */
    public static final int HIDE_PERMANENTLY = 1;
    public static final int HIDE_TEMPORARILY = 2;
    public static final int HIDE_UNLESS_FAILED = 3;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MultipleOptionsDialog() {
    }

    public static MultipleOptionsDialog newInstance() {
        return new MultipleOptionsDialog();
    }

    @Override
    @NonNull
    protected View onCreateDialogContent(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_multiple_options, container, false);
        view.findViewById(R.id.never_again_button).setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.ok_button).setOnClickListener(this);
        return view;
    }

    /**
     * Overrides the base onClick entirely, so a tap on the success view no longer reaches
     * closeOnSuccess.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.never_again_button:
                //Never again
                AppSetting.saveScheduleCardSetting(getActivity(), HIDE_PERMANENTLY);
                dismiss();
                break;
            case R.id.cancel_button:
                //Once only
                AppSetting.saveScheduleCardSetting(getActivity(), HIDE_TEMPORARILY);
                dismiss();
                break;
            case R.id.ok_button:
                //If failed
                AppSetting.saveScheduleCardSetting(getActivity(), HIDE_UNLESS_FAILED);
                dismiss();
                break;
        }
    }

    @Override
    protected boolean showNegativeButton() {
        return false;
    }

    @Override
    protected boolean showPositiveButton() {
        return false;
    }
}
