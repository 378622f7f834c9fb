/*
 * A CustomFontEditText whose replaced applyColors uses the main text color from ColorCache for the
 * text and a lightened shade of it for the hint.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.brisarix.zcast.utilities.ColorUtils;

public class HeaderEditText extends CustomFontEditText {

    public HeaderEditText(Context context) {
        super(context);
    }//HeaderEditText()

    public HeaderEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }//HeaderEditText()

    public HeaderEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }//HeaderEditText()

    @Override
    protected void applyColors(Context context) {
        int textColor = ColorCache.getMainTextColor();
        setTextColor(textColor);
        // The hint color is the text color passed through ColorUtils.lighten with a factor of 1.5,
        // so the hint reads as secondary to the typed text.
        setHintTextColor(ColorUtils.lighten(textColor, 1.5));
    }//applyColors()
}
