/*
 * Switch that swaps in the cached typeface unless the stored font setting equals
 * FontCache.SYSTEM_FONT. The check runs once, at construction. All three constructors end in the
 * same font step, and applyFontsAndSize only delegates to it.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Switch;

import com.brisarix.zcast.application.AppSetting;

public class CustomFontSwitch extends Switch {

    public CustomFontSwitch(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public CustomFontSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontsAndSize(context, attrs);
    }

    public CustomFontSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFontsAndSize(context, attrs);
    }

    private static int sSelectedFontSize = -1;

    private void applyFontsAndSize(Context context, AttributeSet attrs) {
        applyCustomFont(context);
    }

    private int indexOf(int id, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        throw new RuntimeException("id " + id + " not in ids");
    }

    private void applyCustomFont(Context context) {
        final String fontSetting = AppSetting.getFontSetting(context);
        // Calling equals on the setting means getFontSetting must not return null here.
        if (!fontSetting.equals(FontCache.SYSTEM_FONT)) {
            // Unlike CustomFontTextView, this passes the cached typeface on without a null check.
            Typeface customFont = FontCache.getTypeface();
            setTypeface(customFont);
        }
    }
}
