/*
 * Provides a shared dialog frame: onCreateView inflates a layout with a content area, a progress
 * container, a success view and two buttons, then asks the subclass for the body through
 * onCreateDialogContent and for button texts, button visibility and the success message through
 * overridable hooks. resetUI, showProgressView and showSuccessView switch between the three areas
 * so that one is visible at a time. Button clicks go to an attached DialogClickListener when one
 * is set, and otherwise to the overridable onPositiveButtonClicked and onNegativeButtonClicked;
 * tapping the success view calls closeOnSuccess. The view fields are assigned in onCreateView, so
 * the view-switching methods need the view to exist first.
 */
package com.brisarix.zcast.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisarix.zcast.R;

public abstract class BaseDialogFragment extends NoTitleDialogFragment implements View.OnClickListener {

    /**
     * When set, it takes over both buttons completely, so a subclass's onPositiveButtonClicked and
     * onNegativeButtonClicked overrides are skipped.
     */
    private DialogClickListener mDialogClickListener;
    private View mDialogContent;
    private View mProgressContainer;
    private TextView mSuccessLabel;
    private View mSuccessView;
    private TextView mNegativeButton;

    public interface DialogClickListener {
        void onPositiveButtonClicked(BaseDialogFragment dialog);

        void onNegativeButtonClicked(BaseDialogFragment dialog);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_base, container, false);
        mDialogContent = view.findViewById(R.id.dialog_content);
        mProgressContainer = view.findViewById(R.id.progress_container);
        mSuccessView = view.findViewById(R.id.success_view);
        mSuccessLabel = (TextView) view.findViewById(R.id.success_label);
        // The text hooks run inside onCreateView, so overrides can only use state that is
        // available at that point.
        mSuccessLabel.setText(getSuccessMessage());
        mNegativeButton = (TextView) view.findViewById(R.id.negative_button);
        TextView positiveButton = (TextView) view.findViewById(R.id.positive_button);
        mNegativeButton.setText(getNegativeButtonText());
        mNegativeButton.setVisibility(showNegativeButton() ? View.VISIBLE : View.GONE);
        positiveButton.setText(getPositiveButtonText());
        positiveButton.setVisibility(showPositiveButton() ? View.VISIBLE : View.GONE);
        mSuccessView.setOnClickListener(this);
        mNegativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        LinearLayout dialogContainer = (LinearLayout) view.findViewById(R.id.child_content);
        dialogContainer.addView(onCreateDialogContent(inflater, dialogContainer, savedInstanceState));
        applyTheme(view, false);
        return view;
    }

    protected boolean showPositiveButton() {
        return true;
    }

    protected boolean showNegativeButton() {
        return true;
    }

    @NonNull
    protected abstract View onCreateDialogContent(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    /**
     * Brings back the input area after a failed operation; for example, subclasses call it when a
     * save that followed showProgressView fails.
     */
    protected void resetUI() {
        mSuccessView.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.GONE);
        mDialogContent.setVisibility(View.VISIBLE);
    }

    public void showProgressView() {
        mSuccessView.setVisibility(View.GONE);
        mDialogContent.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.VISIBLE);
    }

    protected void showSuccessView() {
        mDialogContent.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.GONE);
        mSuccessView.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the label that was set from getSuccessMessage in onCreateView.
     */
    protected void showSuccessView(String message) {
        mSuccessLabel.setText(message);
        mDialogContent.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.GONE);
        mSuccessView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.negative_button:
                if (mDialogClickListener != null) {
                    mDialogClickListener.onNegativeButtonClicked(BaseDialogFragment.this);
                } else {
                    onNegativeButtonClicked(v);
                }
                break;
            case R.id.positive_button:
                if (mDialogClickListener != null) {
                    mDialogClickListener.onPositiveButtonClicked(BaseDialogFragment.this);
                } else {
                    onPositiveButtonClicked(v);
                }
                break;
            case R.id.success_view:
                closeOnSuccess();
                break;
        }
    }

    /**
     * Returns this so the call can be chained with the other setters, as the question dialogs do.
     */
    public BaseDialogFragment setDialogClickListener(DialogClickListener dialogClickListener) {
        this.mDialogClickListener = dialogClickListener;
        return this;
    }

    /**
     * The default negative action closes the dialog even if the fragment state has already been
     * saved.
     */
    protected void onNegativeButtonClicked(View v) {
        dismissAllowingStateLoss();
    }

    /**
     * Does nothing by default, so the positive button has no effect unless this is overridden or a
     * listener is set.
     */
    protected void onPositiveButtonClicked(View v) {

    }

    protected void closeOnSuccess() {

    }

    protected String getPositiveButtonText() {
        return getString(android.R.string.ok);
    }

    protected String getNegativeButtonText() {
        return getString(android.R.string.cancel);
    }

    protected String getSuccessMessage() {
        return "Success";
    }
}
