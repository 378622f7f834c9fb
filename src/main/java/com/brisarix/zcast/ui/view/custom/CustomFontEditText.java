/*
 * Edit text that, from every constructor, takes the typeface cached in FontCache and then its
 * colors through applyColors, which subclasses can override.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class CustomFontEditText extends AppCompatEditText {

    public CustomFontEditText(Context context) {
        super(context);
        init(context);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Typeface customFont = FontCache.getTypeface();
        if (customFont != null) {
            setTypeface(customFont);
        }
        applyColors(context);
    }

    /**
     * Text uses the cached main text color. Subclasses override this for other colors.
     */
    protected void applyColors(Context context) {
        setTextColor(ColorCache.getMainTextColor());
    }
}
