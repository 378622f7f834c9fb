/*
 * Text view that replaces its typeface with the cached one when the cache has one. It keeps the
 * bold or italic style given by android:textStyle in XML.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CustomFontTextView extends AppCompatTextView {


    public CustomFontTextView(Context context) {
        this(context, null, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int textStyle = Typeface.NORMAL;
        if (attrs != null) {
            TypedArray sa = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textStyle });
            // getInt returns -1 when textStyle is absent, and both that and NORMAL (0) fail the
            // style > 0 test, so the cached typeface is used unchanged. For example, bold (1) goes
            // through Typeface.create to get a bold variant of the cached font.
            try { textStyle = sa.getInt(0, -1); } finally { sa.recycle(); }
        }
        applyCustomFont(context, textStyle);
    }

    private void applyCustomFont(Context context, int style) {
        Typeface customFont = FontCache.getTypeface();
        if (customFont != null) {
            if (style > 0) {
                customFont = Typeface.create(customFont, style);
            }
            setTypeface(customFont);
        }
    }
}
