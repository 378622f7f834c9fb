/*
 * Base for dialogs that ask for one line of text. onCreateDialogContent builds the content in
 * code: a vertical layout holding a title from getTitleText() and a single-line field pre-filled
 * with getExistingText(). Subclasses read the typed text from mInput.
 */
package com.brisarix.zcast.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisarix.zcast.ui.view.custom.AutoColorTextView;
import com.brisarix.zcast.ui.view.custom.HeaderEditText;

/**
 * Dialog with a title and one text field. The field starts with getExistingText(); subclasses
 * read mInput when a button is tapped.
 */
public abstract class BaseInputDialog extends BaseDialogFragment {

    /**
     * Assigned in onCreateDialogContent, so it is null until the dialog content has been built.
     */
    protected EditText mInput;

    @NonNull
    protected abstract String getExistingText();

    @NonNull
    protected abstract String getTitleText();

    @NonNull
    @Override
    protected View onCreateDialogContent(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // 16dp converted to pixels for the screen's density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is 0.
        content.setPadding(padding, padding, padding, 0);

        TextView title = new AutoColorTextView(getContext());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setText(getTitleText());
        content.addView(title);

        mInput = new HeaderEditText(getContext());
        mInput.setSingleLine(true);
        mInput.setText(getExistingText());
        // The cursor starts after the existing text, so typing appends to it.
        mInput.setSelection(mInput.getText().length());
        content.addView(mInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return content;
    }
}
