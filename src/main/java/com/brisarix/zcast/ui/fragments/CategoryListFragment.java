/*
 * Fetches the entries for one category with CategoryFetcher and shows them in a RecyclerView, with
 * a loading indicator and an empty view that offers a retry. onCreate reads the CategoryItem from
 * the arguments and titles the activity, initUI binds the views, and onViewCreated installs an
 * empty adapter before it starts the fetch. The fetcher reports back through onLoadSuccess or
 * onFailed, which fill the adapter or show the error. Subclasses change the look through the
 * setRecyclerLayout and getAdapter hooks.
 */
package com.brisarix.zcast.ui.fragments;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.CategoryItem;
import com.brisarix.zcast.model.ITunesEntry;
import com.brisarix.zcast.network.CategoryFetcher;
import com.brisarix.zcast.ui.adapters.CategoryListAdapter;
import com.brisarix.zcast.ui.view.custom.EmptyView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class CategoryListFragment extends BaseFragment implements CategoryFetcher.Callback {

    public static final String TAG = CategoryListFragment.class.getSimpleName();
    /**
     * Argument key shared with CategoryGridFragment.newInstance, so both factories store the item
     * where getItemToLoad reads it.
     */
    public final static String CAT = "Category";

    protected RecyclerView mRecyclerView;
    protected CategoryListAdapter mAdapter;
    protected EmptyView mEmptyView;
    protected AVLoadingIndicatorView mLoadingIndicatorView;

    protected CategoryItem mItem;


    public static CategoryListFragment newInstance(CategoryItem item) {
        Bundle args = new Bundle();
        args.putSerializable(CAT, item);
        CategoryListFragment fragment = new CategoryListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mItem must be read first, because setActivityTitle and every later fetch dereference it;
        // the arguments must hold a CategoryItem under CAT.
        mItem = getItemToLoad();
        setActivityTitle();
    }


    protected void setActivityTitle() {
        getActivity().setTitle(mItem.getTitle());
    }

    protected CategoryItem getItemToLoad() {
        return (CategoryItem) getArguments().getSerializable(CAT);
    }

    @Override
    public
    @LayoutRes
    int getFragmentLayout() {
        return R.layout.category_fragment;
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.searchRecycler);
        // Tells RecyclerView that its own size does not change with the adapter's contents.
        mRecyclerView.setHasFixedSize(true);
        // Hook: the base class uses a vertical LinearLayoutManager and CategoryGridFragment
        // replaces it with a grid.
        setRecyclerLayout();

        mEmptyView = (EmptyView) view.findViewById(R.id.empty_content_view);
        mEmptyView.setTitle("Failed to Load");
        mEmptyView.showButton(true);
        mEmptyView.setButtonClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewButtonClicked(View v) {
                // Retry runs the whole fetch again with the same link, hiding this view and
                // showing the indicator first.
                getCategoryItems();
            }
        });
        // Stays hidden until onFailed shows it.
        mEmptyView.hide();

        mLoadingIndicatorView = (AVLoadingIndicatorView) view.findViewById(R.id.loading_av);
    }

    protected void setRecyclerLayout() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    protected void applyColorAccent(View view, int colorAccent) {
        super.applyColorAccent(view, colorAccent);
        mLoadingIndicatorView.setIndicatorColor(colorAccent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter has to exist before the fetch, because updateUIOnComplete writes into
        // mAdapter.
        setupAdapter();
        getCategoryItems();
    }

    public void setupAdapter() {
        // With no activity or no bound recycler view, no adapter is created, and mAdapter stays
        // null.
        if (getActivity() == null || mRecyclerView == null)
            return;

        mAdapter = getAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    @NonNull
    protected CategoryListAdapter getAdapter() {
        List<ITunesEntry> list = new ArrayList<>();
        return new CategoryListAdapter(getActivity(), list, getFragmentManager());
    }

    public void getCategoryItems() {
        mEmptyView.hide();
        mLoadingIndicatorView.setVisibility(View.VISIBLE);
        // A new fetcher is made on each call, with this fragment as its callback, so each retry is
        // an independent request.
        CategoryFetcher categoryFetcher = new CategoryFetcher(getActivity(), mItem.getLink(), this);
        categoryFetcher.fetchCategoryList();
    }

    /**
     * Replaces the adapter's data with the fetched list and then hides the indicator; an empty
     * list just leaves the adapter empty.
     */
    protected void updateUIOnComplete(List<ITunesEntry> list) {
        Log.i(TAG, "Search Results: " + list.size());
        mAdapter.updateDataSource(list);
        hideProgressBar();
    }

    private void hideProgressBar() {
        mLoadingIndicatorView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadSuccess(List<ITunesEntry> list) {
        // A result that arrives after the fragment has left its activity is dropped, so no views
        // are touched.
        if (!isAdded()) return;
        updateUIOnComplete(list);
        mEmptyView.hide();
    }

    @Override
    public void onFailed(String error) {
        // On failure the error text appears in the empty view, whose button calls getCategoryItems
        // again.
        if (!isAdded()) return;
        hideProgressBar();
        mEmptyView.setMessage(error);
        mEmptyView.show();
    }

}
