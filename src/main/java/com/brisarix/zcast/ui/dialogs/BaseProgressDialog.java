/*
 * Turns the base dialog into a seek-bar picker. Subclasses supply the maximum, the starting value,
 * the title and a formatter for the label, and the label updates as the bar moves. On the positive
 * button, the current progress is checked by validateSelectedValue. A valid value is passed to
 * onValueSelected and the dialog closes; an invalid one shows a toast and keeps the dialog open.
 */
package com.brisarix.zcast.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisarix.zcast.R;

public abstract class BaseProgressDialog extends BaseDialogFragment {

    private SeekBar mSeekBar;

    @Override
    @NonNull
    protected View onCreateDialogContent(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_interval_selection, container, false);
        mSeekBar = (SeekBar) view.findViewById(R.id.interval_seek);
        // The maximum is set before the progress because SeekBar clamps progress to the current
        // maximum, which defaults to 100; a starting value of 150 would otherwise end up as 100.
        mSeekBar.setMax(getMaxSeekBarValue());
        final TextView selectedInterval = (TextView) view.findViewById(R.id.selected_interval);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getTitleText());
        mSeekBar.setProgress(getCurrentSeekBarValue());
        // The label is set once here because the change listener is only attached afterwards.
        selectedInterval.setText(getSelectedValueMessage(mSeekBar.getProgress()));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                selectedInterval.setText(getSelectedValueMessage(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return view;
    }

    /**
     * Reached only when no DialogClickListener is set, since the base onClick sends clicks to a
     * listener first.
     */
    @Override
    protected void onPositiveButtonClicked(View v) {
        if (validateSelectedValue(mSeekBar.getProgress())) {
            onValueSelected(mSeekBar.getProgress());
            dismiss();
        } else {
            showToast("Please select a valid value.");
        }
    }

    public abstract int getMaxSeekBarValue();

    public abstract int getCurrentSeekBarValue();

    public abstract String getSelectedValueMessage(int value);

    public abstract void onValueSelected(int value);

    public abstract boolean validateSelectedValue(int value);

    public abstract String getTitleText();
}
