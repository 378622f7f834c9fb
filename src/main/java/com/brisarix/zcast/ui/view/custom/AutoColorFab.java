/*
 * Floating action button tinted from the cached accent color when built, with a fixed white icon
 * instead of one derived from contrast. Icon tint lists need Lollipop, so on older versions both
 * applyColors variants fall back to a dark gray color filter on the image. The second variant
 * accepts any background color.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.brisarix.zcast.utilities.ColorUtils;

public class AutoColorFab extends FloatingActionButton {

    public AutoColorFab(Context context) {
        super(context);
        applyColors(context);
    }

    public AutoColorFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColors(context);
    }

    public AutoColorFab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColors(context);
    }

    public void applyColors(Context context) {
        int fabColor = ColorCache.getAccentColor();

        int iconColor = Color.WHITE;

        setBackgroundTintList(ColorStateList.valueOf(fabColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setImageTintList(ColorStateList.valueOf(iconColor));
        } else {
            setColorFilter(Color.DKGRAY);
        }
    }

    public void applyColors(int bgColor, Context context) {
        int fabColor = bgColor;

        // Here, unlike the no-argument variant, the icon color follows the lightness of the given
        // background.
        int iconColor = ColorUtils.getTextColorForBackground(fabColor);

        setBackgroundTintList(ColorStateList.valueOf(fabColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setImageTintList(ColorStateList.valueOf(iconColor));
        } else {
            setColorFilter(Color.DKGRAY);
        }
    }
}
