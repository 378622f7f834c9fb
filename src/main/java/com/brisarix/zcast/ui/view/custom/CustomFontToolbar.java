/*
 * A Toolbar that puts the app's shared font from FontCache, in bold, on each of its direct
 * TextView children. It does this once in every constructor and again after each draw, so text
 * views the toolbar adds after construction also get the font.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomFontToolbar extends Toolbar {

    public CustomFontToolbar(Context context) {
        super(context);
        applyCustomFont(context);
    }

    public CustomFontToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
    }

    public CustomFontToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs after every draw because the constructors only see children that exist at that
        // moment, and TextViews added later would otherwise keep the default font.
        applyCustomFont(getContext());
    }

    private void applyCustomFont(Context context) {
        Typeface customFont = FontCache.getTypeface();

        // Only direct children are checked, so a TextView nested inside another child group is not
        // reached.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            // Under the system-font setting FontCache returns null, and TextView then applies the
            // default typeface in bold.
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(customFont, Typeface.BOLD);
            }
        }
    }//applyCustomFont()
}
