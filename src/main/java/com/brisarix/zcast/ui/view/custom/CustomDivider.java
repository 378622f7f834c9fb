/*
 * Divider view colored once at construction from the cached card background, shifted so it stays
 * visible against it. A dark background is lightened by a factor of 1.2, and a light one is
 * darkened by darken's default amount.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.brisarix.zcast.utilities.ColorUtils;

public class CustomDivider extends View {

    public CustomDivider(Context context) {
        super(context);

        init();
    }

    public CustomDivider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CustomDivider(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init(){
        final int bgColor = ColorCache.getSecondaryBackgroundColor();
        int color = -1;
        if (ColorUtils.isDarkColor(bgColor)) {
            color = ColorUtils.lighten(bgColor, 1.2);
        } else {
            color = ColorUtils.darken(bgColor);
        }
        setBackgroundColor(color);
    }
}
