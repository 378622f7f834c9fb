/*
 * A CustomFontTextView whose text takes the accent color from ColorCache, both when it is built
 * and whenever refreshTextColor is called.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.util.AttributeSet;

public class PrimaryColorTextView extends CustomFontTextView {

    public PrimaryColorTextView(Context context) {
        // Both shorter constructors pass through the three-argument one, so the color is applied
        // exactly once during construction.
        this(context, null, 0);
    }//PrimaryColorTextView()

    public PrimaryColorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }//PrimaryColorTextView()

    public PrimaryColorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshTextColor();
    }//PrimaryColorTextView()

    /**
     * Public so callers can recolor the text after the accent color in ColorCache changes.
     */
    public void refreshTextColor() {
        setTextColor(ColorCache.getAccentColor());
    }//refreshTextColor()
}
