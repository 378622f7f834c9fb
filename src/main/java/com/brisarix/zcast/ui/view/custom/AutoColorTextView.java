/*
 * Text view that, after the custom-font setup of its parent, sets its text to the cached main text
 * color. refreshTextColor reapplies that color from the cache at any later time.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.util.AttributeSet;

public class AutoColorTextView extends CustomFontTextView {


    public AutoColorTextView(Context context) {
        this(context, null, 0);
    }

    public AutoColorTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoColorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshTextColor();
    }

    public void refreshTextColor() {
        setTextColor(ColorCache.getMainTextColor());
    }

}
