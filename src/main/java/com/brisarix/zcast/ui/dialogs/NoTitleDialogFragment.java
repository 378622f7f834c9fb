/*
 * Provides a base dialog fragment with no title bar. Its window fills the screen width and wraps
 * its height, and it can report explicit dismissals to a listener. onCreateDialog fixes the
 * cancel-on-outside-touch flag and the no-title feature when the dialog is built, and onResume
 * resizes the window each time the fragment resumes. applyTheme reads colors from ColorCache and
 * paints the top bar, loading indicator, background and content area. applyBackground and the
 * other apply hooks are left for subclasses to override.
 */
package com.brisarix.zcast.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.view.custom.AutoColorTextView;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.wang.avi.AVLoadingIndicatorView;

public class NoTitleDialogFragment extends DialogFragment {

    /**
     * Read only in onCreateDialog, so changing it after the dialog has been built has no effect on
     * that dialog.
     */
    private boolean mCancelOnTouchOutSide        = true;
    private DismissListener mDismissListener;

    public void setCancelOnTouchOutSide(boolean cancelOnTouchOutSide) {
        this.mCancelOnTouchOutSide = cancelOnTouchOutSide;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setCanceledOnTouchOutside(mCancelOnTouchOutSide);

        // requestFeature has to run before any content is set on the window, which is why it
        // happens here while the dialog is still bare.
        if (dialog.getWindow() !=  null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onResume() {
        // The window attributes are reapplied every time the fragment resumes, so the full-width,
        // wrap-height size is set again on each resume.
        final Window window = getDialog().getWindow();

        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setAttributes(params);
        }

        super.onResume();
    }

    protected void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public NoTitleDialogFragment setDismissListener(DismissListener dismissListener) {
        this.mDismissListener = dismissListener;
        return this;
    }

    /**
     * The listener runs before super.dismiss() and only when this method is called; closing paths
     * that do not call dismiss() on the fragment do not notify it.
     */
    @Override
    public void dismiss() {
        if (mDismissListener != null) {
            mDismissListener.onDialogDismissed();
        }

        super.dismiss();
    }

    public void show(FragmentManager fm) {
        // Tags the fragment with its runtime class name, so a QuestionDialog is added under the
        // tag "QuestionDialog".
        show(fm, getClass().getSimpleName());
    }

    /**
     * Steps run in a fixed order. The accent color goes on the top bar and loading indicator, then
     * the main background hook runs, then the secondary color goes on the content view, and last
     * comes an optional text refresh. Views missing from the layout are skipped by their null
     * checks.
     */
    protected void applyTheme(View rootView, boolean updateTextColor) {
        //Color Accent
        int colorAccent = ColorCache.getAccentColor();
        applyColorAccent(rootView, colorAccent);

        AVLoadingIndicatorView avLoadingIndicatorView = (AVLoadingIndicatorView) rootView.findViewById(R.id.loading_av);
        if (avLoadingIndicatorView != null) {
            avLoadingIndicatorView.setIndicatorColor(colorAccent);
        }

        //Main Background
        int backgroundColor = ColorCache.getMainBackgroundColor();
        applyBackground(rootView, backgroundColor);

        //Background For Text
        int foregroundColor = ColorCache.getSecondaryBackgroundColor();
        applyForegroundColor(rootView, foregroundColor);

        //Primary Text
        if (updateTextColor) {
            View contentView = rootView.findViewById(R.id.content);
            if (contentView != null) {
                updateTextViews(getActivity(), contentView);
            }
        }
    }

    protected void applyForegroundColor(View rootView, int foregroundColor) {
        View contentView = rootView.findViewById(R.id.content);
        if (contentView != null) {
            contentView.setBackgroundColor(foregroundColor);
        }
    }

    /**
     * Empty here; subclasses override it to paint the main background color.
     */
    protected void applyBackground(View rootView, int mainBackgroundColor) {}

    protected void applyColorAccent(View rootView, int colorAccent) {
        View topBar = rootView.findViewById(R.id.top_bar);
        if (topBar != null) {
            topBar.setBackgroundColor(colorAccent);
        }
    }

    /**
     * Walks the view tree depth first and invalidates every AutoColorTextView leaf so it redraws;
     * other leaf views are passed over. Any exception is caught and printed in the call where it
     * is thrown.
     */
    public static void updateTextViews(Context context, View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    updateTextViews(context, child);
                }
            }
            else if (v instanceof AutoColorTextView) {
                v.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface DismissListener {
        void onDialogDismissed();
    }
}
