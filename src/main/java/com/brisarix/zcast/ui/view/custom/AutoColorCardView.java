/*
 * Card view whose background is set at construction to the cached secondary background color.
 * Every constructor chains to the three-argument one, so this happens exactly once.
 * refreshBackgroundColor reapplies the color from the cache when called again.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

public class AutoColorCardView extends CardView {

    public AutoColorCardView(Context context) {
        this(context, null, 0);
    }

    public AutoColorCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoColorCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshBackgroundColor();
    }

    protected void refreshBackgroundColor() {
        setCardBackgroundColor(ColorCache.getSecondaryBackgroundColor());
    }

}
