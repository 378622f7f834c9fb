/*
 * Text view colored with the cached header text color.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text view drawn in the cached header text color.
 */
public class HeaderTextView extends CustomFontTextView {

    public HeaderTextView(Context context) {
        this(context, null, 0);
    }

    public HeaderTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Called after the super constructor, so it replaces any color set there.
        refreshTextColor();
    }

    /**
     * Public so the color can be read again after the cached color changes.
     */
    public void refreshTextColor() {
        setTextColor(ColorCache.getHeaderTextColor());
    }
}
