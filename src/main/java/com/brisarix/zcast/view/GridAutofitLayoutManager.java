/*
 * Starts with one span. On each layout, when the inner width (width minus horizontal padding) has
 * changed, it sets a new span count and then runs the normal grid layout.
 */
package com.brisarix.zcast.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Grid whose span count is as many columns of the given width (pixels) as fit the width, at
 * least one.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

    private final int mColumnWidth;
    private int mLastWidth;

    public GridAutofitLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        mColumnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Width is zero before the first measure, so that case is skipped. For example, an inner
        // width of 1080 px with columns of 300 px gives 3 spans.
        if (mColumnWidth > 0 && width > 0 && width != mLastWidth) {
            setSpanCount(Math.max(1, width / mColumnWidth));
            mLastWidth = width;
        }
        super.onLayoutChildren(recycler, state);
    }
}
