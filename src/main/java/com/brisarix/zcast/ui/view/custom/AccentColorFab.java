/*
 * Floating action button that tints itself from the cached accent color as soon as any constructor
 * runs, with an icon tint chosen to contrast with that background. The second applyColors recolors
 * it with any background under the same contrast rule. Icon tinting happens only on Lollipop and
 * later, so older devices keep the icon's own colors.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.brisarix.zcast.utilities.ColorUtils;

public class AccentColorFab extends FloatingActionButton {

    public AccentColorFab(Context context) {
        super(context);
        applyColors(context);
    }

    public AccentColorFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColors(context);
    }

    public AccentColorFab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColors(context);
    }

    public void applyColors(Context context) {
        // Reads the cache as it stands, so ColorCache.init must have run before inflation for the
        // accent to be set.
        int fabColor = ColorCache.getAccentColor();

        int iconColor = ColorUtils.getTextColorForBackground(fabColor);
        setBackgroundTintList(ColorStateList.valueOf(fabColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setImageTintList(ColorStateList.valueOf(iconColor));
        }
    }

    public void applyColors(int bgColor, Context context) {
        int fabColor = bgColor;

        int iconColor = ColorUtils.getTextColorForBackground(fabColor);
        setBackgroundTintList(ColorStateList.valueOf(fabColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setImageTintList(ColorStateList.valueOf(iconColor));
        }
    }
}
