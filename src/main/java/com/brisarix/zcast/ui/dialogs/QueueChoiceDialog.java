/*
 * Offers two queue options, use the default or show a selection, plus a checkbox to remember the
 * choice. The layout is themed without refreshing text colors, and both option views route clicks
 * to onClick. Each click may save the choice to AppSetting, then tells the listener and closes the
 * dialog.
 */
package com.brisarix.zcast.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;

public class QueueChoiceDialog extends NoTitleDialogFragment implements View.OnClickListener {
    private QueueChoiceListener mQueueChoiceListener;
    private CheckBox mRememberBox;

    public static QueueChoiceDialog newInstance() {
        return new QueueChoiceDialog();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_multi_options, container, false);
        // Passing false skips the text refresh, so only the accent, background and content colors
        // are applied.
        applyTheme(view, false);
        TextView optionOne = (TextView) view.findViewById(R.id.option_one);
        TextView optionTwo = (TextView) view.findViewById(R.id.option_two);

        optionOne.setOnClickListener(this);
        optionTwo.setOnClickListener(this);
        // Kept as a field because onClick reads its checked state after the view is built.
        mRememberBox = (CheckBox) view.findViewById(R.id.remember_box);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.option_one:
                // The choice is saved only when the box is checked, and before the listener is
                // called.
                if (mRememberBox.isChecked()) {
                    AppSetting.saveQueueChoice(getContext(), AppSetting.QueueChoice.ALWAYS_USE_DEFAULT);
                }

                if (mQueueChoiceListener != null) {
                    mQueueChoiceListener.useDefault();
                }
                // Goes through NoTitleDialogFragment.dismiss, which notifies any DismissListener
                // after the queue listener has run.
                dismiss();
                break;
            case R.id.option_two:
                if (mRememberBox.isChecked()) {
                    AppSetting.saveQueueChoice(getContext(), AppSetting.QueueChoice.ALWAYS_SHOW_SELECTION);
                }

                if (mQueueChoiceListener != null) {
                    mQueueChoiceListener.showSelection();
                }
                dismiss();
                break;
        }
    }

    /**
     * Optional; with no listener, a click still saves a checked choice and closes the dialog.
     */
    public QueueChoiceDialog setQueueChoiceListener(QueueChoiceListener queueChoiceListener) {
        this.mQueueChoiceListener = queueChoiceListener;
        return this;
    }

    public interface QueueChoiceListener {
        void useDefault();

        void showSelection();
    }
}
