/*
 * Lets the user pick a sort from six labelled options and stores the choice in AppSetting as a
 * column name and an order string. When the content is built, the saved column and order are
 * mapped to a label, and that label is selected in the spinner. When the positive button is
 * pressed, generateSortSetting maps the selected label back, saves both values, notifies the
 * listener and dismisses. The two mappings must stay mirror images of each other. The order
 * strings carry a leading space, as " ASC" or " DESC".
 */
package com.brisarix.zcast.ui.dialogs;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;

import java.util.ArrayList;
import java.util.List;

public class SortDialog extends BaseDialogFragment implements View.OnClickListener {
    private static final String TAG = SortDialog.class.getSimpleName();
    /**
     * Display labels set in onCreate; they double as the keys for mapping to and from the stored
     * sort values.
     */
    private String mTitleAZ, mTitleZA, mEpisodeCountDesc, mEpisodeCountAsc, mLatestFirst, mOldestFirst;
    private Spinner mSortSpinner;
    private SortSettingListener mSortSettingListener;

    public static SortDialog newInstance() {
        return new SortDialog();
    }

    public SortDialog setSortListener(SortSettingListener sortListener) {
        this.mSortSettingListener = sortListener;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitleAZ = "Name [A-Z]";
        mTitleZA = "Name [Z-A]";
        mEpisodeCountDesc = "No of Episodes [Most-Fewer]";
        mEpisodeCountAsc = "No of Episodes [Fewer-Most]";
        mLatestFirst = "Last Update [Latest First]";
        mOldestFirst = "Last Update [Oldest First]";
    }

    @NonNull
    @Override
    protected View onCreateDialogContent(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_sort, container, false);
        mSortSpinner = (Spinner) view.findViewById(R.id.sort_spinner);

        // The insertion order fixes the spinner positions, from 0 for Name [A-Z] up to 5 for
        // oldest first.
        List<String> sortOptions = new ArrayList<>();
        sortOptions.add(mTitleAZ);
        sortOptions.add(mTitleZA);
        sortOptions.add(mEpisodeCountDesc);
        sortOptions.add(mEpisodeCountAsc);
        sortOptions.add(mLatestFirst);
        sortOptions.add(mOldestFirst);

        String currentSortColumn = AppSetting.getSortBy(getActivity());
        String currentSortOrder = AppSetting.getSortOrder(getActivity());
        // Stays null when the saved column or order matches no case, which leaves the spinner on
        // its default item.
        String currentSortOption = null;
        if (currentSortColumn != null) {
            switch (currentSortColumn) {
                case "NAME":
                    if (currentSortOrder.equals(" ASC")) {
                        currentSortOption = mTitleAZ;
                    } else if (currentSortOrder.equals(" DESC")) {
                        currentSortOption = mTitleZA;
                    }
                    break;

                case "TOTAL_EPISODES":
                    if (currentSortOrder.equals(" ASC")) {
                        currentSortOption = mEpisodeCountAsc;
                    } else if (currentSortOrder.equals(" DESC")) {
                        currentSortOption = mEpisodeCountDesc;
                    }
                    break;

                // For timestamps, ascending means oldest first, so " ASC" maps to mOldestFirst and
                // " DESC" to mLatestFirst.
                case "TIME_STAMP":
                    if (currentSortOrder.equals(" ASC")) {
                        currentSortOption = mOldestFirst;
                    } else if (currentSortOrder.equals(" DESC")) {
                        currentSortOption = mLatestFirst;
                    }
                    break;
            }
        }

        SortAdapter sortAdapter = new SortAdapter(view.getContext(), sortOptions);
        mSortSpinner.setAdapter(sortAdapter);
        if (currentSortOption != null) {
            // Selects by the label's index in sortOptions; for example, a saved TOTAL_EPISODES
            // with " DESC" picks index 2.
            mSortSpinner.setSelection(sortOptions.indexOf(currentSortOption));
        }

        return view;
    }

    @Override
    protected void applyBackground(View rootView, int mainBackgroundColor) {
        super.applyBackground(rootView, mainBackgroundColor);
        // Tints the spinner's drop-down background with the main background color so the popup
        // matches the dialog.
        mSortSpinner.getPopupBackground().setColorFilter(mainBackgroundColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onPositiveButtonClicked(View view) {
        // The base handling runs first; generateSortSetting then saves the choice and closes the
        // dialog itself.
        super.onPositiveButtonClicked(view);

        generateSortSetting();
    }

    @Override
    protected void onNegativeButtonClicked(View view) {
        super.onNegativeButtonClicked(view);
        dismiss();
    }

    private void generateSortSetting() {
        // Defaults to name ascending if the selected label matches none of the checks below.
        String sort = "NAME";
        String sortOrder = " ASC";

        String sortOption = (String) mSortSpinner.getSelectedItem();
        Log.d(TAG, "Selected item position: " + mSortSpinner.getSelectedItemPosition());

        if (sortOption.equals(mTitleAZ)) {
            sort = "NAME";
            sortOrder = " ASC";
        } else if (sortOption.equals(mTitleZA)) {
            sort = "NAME";
            sortOrder = " DESC";
        } else if (sortOption.equals(mEpisodeCountAsc)) {
            sort = "TOTAL_EPISODES";
            sortOrder = " ASC";
        } else if (sortOption.equals(mEpisodeCountDesc)) {
            sort = "TOTAL_EPISODES";
            sortOrder = " DESC";
        } else if (sortOption.equals(mOldestFirst)) {
            sort = "TIME_STAMP";
            sortOrder = " ASC";
        } else if (sortOption.equals(mLatestFirst)) {
            sort = "TIME_STAMP";
            sortOrder = " DESC";
        }

        Log.d(TAG, "Final sort query: " + sort + " order=" + sortOrder);

        // Column and order are both saved before the listener is notified and the dialog is
        // dismissed.
        AppSetting.saveSortBy(getActivity(), sort);
        AppSetting.saveSortOrder(getActivity(), sortOrder);

        if (mSortSettingListener != null) {
            mSortSettingListener.onSortSettingUpdated();
        }

        dismiss();
    }

    public interface SortSettingListener {
        void onSortSettingUpdated();
    }
}
