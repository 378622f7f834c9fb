/*
 * Check box that, after its parent constructor, colors its text with the cached main text color.
 * On Lollipop and later it also tints the box itself with the accent color.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.AttributeSet;

public class AutoColorCheckBox extends CustomFontCheckBox {

    public AutoColorCheckBox(Context context) {
        super(context);
        refreshTextColor();
    }

    public AutoColorCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshTextColor();
    }

    public AutoColorCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshTextColor();
    }

    /**
     * Reads ColorCache at call time, so calling it again after ColorCache.invalidate picks up the
     * new colors.
     */
    protected void refreshTextColor() {
        setTextColor(ColorCache.getMainTextColor());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setButtonTintList(ColorStateList.valueOf(ColorCache.getAccentColor()));
        }
    }
}
