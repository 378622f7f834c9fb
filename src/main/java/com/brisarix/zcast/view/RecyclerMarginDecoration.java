/*
 * Reserves mMargin pixels on all four sides of every item. Neighbouring items therefore end up two
 * margins apart, and the outer items one margin from the list's edge.
 */
package com.brisarix.zcast.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same margin, in pixels, on every side of each item.
 */
public class RecyclerMarginDecoration extends RecyclerView.ItemDecoration {

    private final int mMargin;

    public RecyclerMarginDecoration(int margin) {
        mMargin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mMargin, mMargin, mMargin, mMargin);
    }
}
