/*
 * A grid variant of the category list: it keeps the parent's loading, retry and result handling
 * and only swaps in a grid layout manager with item margins and a grid adapter.
 */
package com.brisarix.zcast.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.CategoryItem;
import com.brisarix.zcast.model.ITunesEntry;
import com.brisarix.zcast.ui.adapters.CategoryGridAdapter;
import com.brisarix.zcast.ui.adapters.CategoryListAdapter;
import com.brisarix.zcast.view.GridAutofitLayoutManager;
import com.brisarix.zcast.view.RecyclerMarginDecoration;

import java.util.ArrayList;
import java.util.List;

public class CategoryGridFragment extends CategoryListFragment {

    private static final String TAG = CategoryGridFragment.class.getSimpleName();

    /**
     * Stores the item under the parent's CAT key, so the inherited getItemToLoad finds it in
     * onCreate.
     */
    public static CategoryGridFragment newInstance(CategoryItem item) {
        Bundle args = new Bundle();
        args.putSerializable(CAT, item);
        CategoryGridFragment fragment = new CategoryGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setRecyclerLayout() {
        // getDimension returns a float pixel value; the int cast below drops any fraction, so
        // 120.6 px becomes 120, while the margin uses getDimensionPixelSize, which rounds instead.
        float width = getResources().getDimension(R.dimen.cat_item_width);
        mRecyclerView.setLayoutManager(new GridAutofitLayoutManager(getActivity(), (int) width));
        mRecyclerView.addItemDecoration(new RecyclerMarginDecoration(getActivity().getResources().getDimensionPixelSize(R.dimen.grid_item_margin)));
    }

    /**
     * Starts with an empty list, as the parent does; rows arrive later through updateDataSource
     * when loading succeeds.
     */
    @NonNull
    @Override
    protected CategoryListAdapter getAdapter() {
        List<ITunesEntry> list = new ArrayList<>();
        return new CategoryGridAdapter(getActivity(), list, getFragmentManager());
    }

}
