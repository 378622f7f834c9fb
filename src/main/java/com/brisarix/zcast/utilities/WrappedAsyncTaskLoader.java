/*
 * Caches the last result that was delivered. A restarted loader shows that result at once and
 * loads again only when nothing is cached or the observer has flagged a change. Stopping cancels a
 * running load, and resetting drops the cache.
 */
package com.brisarix.zcast.utilities;

import android.content.Context;
import android.database.ContentObserver;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps its last result and delivers it again on start. Subclasses register
 * mContentObserver on their cursors, so a change to the queried data reloads.
 */
public abstract class WrappedAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

    private D mData;
    protected ContentObserver mContentObserver;

    public WrappedAsyncTaskLoader(Context context) {
        super(context);
        // ForceLoadContentObserver calls onContentChanged, which reloads at once while the loader
        // is started, or otherwise marks the change for takeContentChanged.
        mContentObserver = new ForceLoadContentObserver();
    }

    @Override
    public void deliverResult(D data) {
        // A result that arrives late, after a reset, is dropped, so the cleared cache is not
        // filled again.
        if (!isReset()) {
            mData = data;
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // takeContentChanged also clears the flag, so one change leads to one reload.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
