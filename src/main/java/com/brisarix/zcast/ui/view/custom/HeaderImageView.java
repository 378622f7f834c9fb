/*
 * Image view tinted with the cached header text color.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view tinted with the cached header text color.
 */
public class HeaderImageView extends AppCompatImageView {

    public HeaderImageView(Context context) {
        this(context, null, 0);
    }

    public HeaderImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeaderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshColor();
    }

    /**
     * Public so the tint can be read again after the cached color changes; the int form of
     * setColorFilter uses SRC_ATOP, which tints the visible pixels.
     */
    public void refreshColor() {
        setColorFilter(ColorCache.getHeaderTextColor());
    }
}
