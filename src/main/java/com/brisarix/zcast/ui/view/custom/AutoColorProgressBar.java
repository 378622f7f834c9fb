/*
 * Progress bar tinted with the cached accent color at construction; updateColor recolors it later
 * with any color.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AutoColorProgressBar extends ProgressBar {

    public AutoColorProgressBar(Context context) {
        super(context);
        applyColor(context);
    }

    public AutoColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColor(context);
    }

    public AutoColorProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColor(context);
    }

    private void applyColor(Context context) {
        int accentColor = ColorCache.getAccentColor();
        updateColor(accentColor);
    }

    /**
     * Only one drawable is tinted: the progress drawable if present, otherwise the indeterminate
     * one. SRC_IN keeps each drawable's shape while replacing its color.
     */
    public void updateColor(int color) {
        if (getProgressDrawable() != null) {
            getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else if (getIndeterminateDrawable() != null) {
            getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

}
