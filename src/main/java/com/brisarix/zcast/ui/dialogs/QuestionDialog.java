/*
 * Shows a titled question whose title and message travel in the arguments bundle and are set on
 * the inflated layout when the content is built. Button labels and whether the negative button
 * appears are set by chained setters that store fields. The labels fall back to the yes and no
 * string resources when unset.
 */
package com.brisarix.zcast.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisarix.zcast.R;

public class QuestionDialog extends BaseDialogFragment {
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_TITLE = "KEY_TITLE";

    private String mPositiveButtonText;
    private String mNegativeButtonText;
    /**
     * False by default, so the negative button is hidden unless setShowNegativeButton(true) is
     * called.
     */
    private boolean mShowNegativeButton;

    public static QuestionDialog newInstance(String title, String question) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, question);

        QuestionDialog fragment = new QuestionDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    protected View onCreateDialogContent(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_question, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView question = (TextView) view.findViewById(R.id.question);

        // Reads back the strings newInstance stored, so the dialog is meant to be created through
        // newInstance.
        String titleText = getArguments().getString(KEY_TITLE);
        String questionText = getArguments().getString(KEY_MESSAGE);

        title.setText(titleText);
        question.setText(questionText);

        return view;
    }

    @Override
    protected String getNegativeButtonText() {
        // A null label means none was set, so R.string.no is used; getPositiveButtonText falls
        // back to R.string.yes the same way.
        return mNegativeButtonText != null ? mNegativeButtonText : getString(R.string.no);
    }

    @Override
    protected String getPositiveButtonText() {
        return mPositiveButtonText != null ? mPositiveButtonText : getString(R.string.yes);
    }

    public QuestionDialog setShowNegativeButton(boolean showNegativeButton) {
        mShowNegativeButton = showNegativeButton;
        return this;
    }

    @Override
    protected boolean showNegativeButton() {
        return mShowNegativeButton;
    }

    /**
     * Returns this so calls can chain, as in
     * setShowNegativeButton(true).setPositiveButtonText(text).
     */
    public QuestionDialog setPositiveButtonText(String text) {
        this.mPositiveButtonText = text;
        return this;
    }

    public QuestionDialog setNegativeButtonText(String text) {
        this.mNegativeButtonText = text;
        return this;
    }

}
