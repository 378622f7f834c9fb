/*
 * Check box that uses the typeface cached in FontCache, applied once in every constructor.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

public class CustomFontCheckBox extends AppCompatCheckBox {

    public CustomFontCheckBox(Context context) {
        super(context);
        applyCustomFont();
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont();
    }

    /**
     * With no cached typeface the default font stays.
     */
    private void applyCustomFont() {
        Typeface customFont = FontCache.getTypeface();
        if (customFont != null) {
            setTypeface(customFont);
        }
    }
}
