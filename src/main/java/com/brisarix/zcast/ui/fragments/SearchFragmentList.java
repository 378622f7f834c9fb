/*
 * Searches the iTunes podcast directory and shows the matching feeds in a RecyclerView. The query
 * arrives in the fragment arguments and is read in onCreate, initUI finds the list, error view and
 * loading indicator, and onViewCreated then binds an adapter built over mFeeds. Each search runs
 * in a SearchTask: it clears the list and shows the spinner on the UI thread, fetches and parses
 * results on a worker thread, and then either refills mFeeds or shows the error view. Subclasses
 * can change the layout, layout manager, adapter and options-menu choice through the protected
 * hooks.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.Feed;
import com.brisarix.zcast.parsing.ITunesJSONParser;
import com.brisarix.zcast.ui.adapters.SearchListAdapter;
import com.brisarix.zcast.ui.view.custom.EmptyView;
import com.brisarix.zcast.utilities.Helper;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SearchFragmentList extends BaseSearchFragment {

    private static final String TAG = SearchFragmentList.class.getSimpleName();

    public SearchListAdapter mAdapter;
    protected ArrayList<Feed> mFeeds;

    protected RecyclerView mRecyclerView;
    protected EmptyView mEmptyView;
    protected AVLoadingIndicatorView mLoadingIndicatorView;
    protected Context mContext;
    /**
     * Starting value only; onCreate overwrites it through getQuery with the QUERY_KEY argument.
     */
    protected String mQuery = "life";

    /**
     * The query goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so getQuery can still read it.
     */
    public static SearchFragmentList newInstance(String query) {
        Bundle args = new Bundle();
        args.putString("QUERY_KEY", query);
        SearchFragmentList fragment = new SearchFragmentList();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // The menu flag comes from a hook so a subclass can turn the options menu off.
        setHasOptionsMenu(shouldHaveOptionsMenu());
        getQuery();
        // mFeeds must exist before onViewCreated, because setupAdapter hands this list to the
        // adapter.
        mFeeds = new ArrayList<>();
    }

    protected void getQuery() {
        mQuery = getArguments().getString("QUERY_KEY");
    }

    @Override
    public int getFragmentLayout() {
        return getResLayout();
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.searchRecycler);
        mRecyclerView.setHasFixedSize(true);
        setRecyclerLayout();
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mEmptyView = (EmptyView) view.findViewById(R.id.error_view);
        mEmptyView.setTitle("Failed to Load");
        mEmptyView.showButton(true);
        // The retry button reruns whatever query is currently held in mQuery.
        mEmptyView.setButtonClickListener(new EmptyView.EmptyViewClickListener() {
            @Override
            public void onEmptyViewButtonClicked(View view) {
                searchFor(mQuery);
            }
        });
        // The error view and the spinner both start hidden; SearchTask shows them while a search
        // runs or after it fails.
        mEmptyView.hide();
        mLoadingIndicatorView = (AVLoadingIndicatorView) view.findViewById(R.id.loading_av);
        mLoadingIndicatorView.setVisibility(View.GONE);
    }

    @Override
    protected void applyColorAccent(View view, int colorAccent) {
        super.applyColorAccent(view, colorAccent);
        mLoadingIndicatorView.setIndicatorColor(colorAccent);
    }

    protected int getResLayout() {
        return R.layout.available_feeds_fragment;
    }

    protected boolean shouldHaveOptionsMenu() {
        return true;
    }

    protected void setRecyclerLayout() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter();
    }

    public void getFeeds() {
        searchFor(mQuery);
    }

    public void setupAdapter() {
        // Returns early when the fragment is detached or initUI has not yet found the
        // RecyclerView, leaving mAdapter as it was.
        if (getActivity() == null || mRecyclerView == null)
            return;

        mAdapter = getSearchAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    @NonNull
    protected SearchListAdapter getSearchAdapter() {
        return new SearchListAdapter(mContext, mFeeds, getFragmentManager());
    }

    protected void searchFor(String query) {
        new SearchTask().execute(query);
    }

    /**
     * Returns null rather than throwing when there are no results yet.
     */
    public Feed getFirstItem() {
        return mFeeds.size() > 0 ? mFeeds.get(0) : null;
    }

    @Override
    public void performSearch(String query) {
        // An empty string only clears the results on screen without contacting the server; any
        // other query is stored in mQuery and starts a new task.
        if (query != null && query.equals("")) {
            mAdapter.mFeeds.clear();
            mAdapter.notifyDataSetChanged();
        } else {
            mQuery = query;
            new SearchTask().execute(mQuery);
        }
    }

    protected void updateUIOnComplete(List<Feed> feeds) {
        Log.i(TAG, "Search Results: " + feeds.size());
        mFeeds.clear();
        mFeeds.addAll(feeds);
        // With zero results the error view is reused as a "no result" notice; the spinner has
        // already been hidden by showSearchCompleteUI.
        if (mFeeds.size() == 0) {
            Helper.setViewsVisible(mEmptyView);
            mEmptyView.setMessage("No Result found...");
        }
        mAdapter.notifyDataSetChanged();
    }

    protected void showSearchingUI() {
        mLoadingIndicatorView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    protected void showSearchCompleteUI() {
        mLoadingIndicatorView.setVisibility(View.GONE);
    }

    /**
     * Runs one search: onPreExecute and onPostExecute run on the UI thread, doInBackground on a
     * worker thread, and the error and feedsList fields carry the background outcome to
     * onPostExecute.
     */
    private class SearchTask extends AsyncTask<String, Void, ArrayList<Feed>> {

        String error;
        ArrayList<Feed> feedsList;

        @Override
        protected void onPreExecute() {
            // Clearing before the fetch stops the previous results from staying on screen while
            // the new search runs.
            if (mFeeds != null && mFeeds.size() > 0)
                mFeeds.clear();

            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();

            showSearchingUI();
        }

        @Override
        protected ArrayList<Feed> doInBackground(String... params) {

            String query = params[0];

            // The request asks for podcast entries only, at most 20 per search.
            try {
                // encoding turns spaces into '+' and escapes characters such as '&'
                String url = "https://itunes.apple.com/search?term=" + URLEncoder.encode(query, "UTF-8") +
                        "&entity=podcast&limit=20";

                feedsList = new ITunesJSONParser().parse(url);
            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null)
                    error = e.getMessage();
            }

            return feedsList;
        }

        @Override
        protected void onPostExecute(ArrayList<Feed> feeds) {

            showSearchCompleteUI();

            // A null result means the request or parsing failed; an empty list counts as success
            // and goes to updateUIOnComplete.
            if (feeds != null) {
                updateUIOnComplete(feeds);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setMessage(error);
            }
        }
    }
}
