/*
 * A FloatingActionButton colored in its constructors: the background is tinted with the accent
 * color from ColorCache, and the icon with a color chosen to contrast with it.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.brisarix.zcast.utilities.ColorUtils;

public class PrimaryColorFab extends FloatingActionButton {

    public PrimaryColorFab(Context context) {
        super(context);
        applyColors(context);
    }//PrimaryColorFab()

    public PrimaryColorFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColors(context);
    }//PrimaryColorFab()

    public PrimaryColorFab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColors(context);
    }//PrimaryColorFab()

    private void applyColors(Context context) {
        final int fabColor = ColorCache.getAccentColor();
        setBackgroundTintList(
                ColorStateList.valueOf(fabColor)
        );

        // The icon color is picked from the accent color so that it stays readable on that
        // background.
        int contrast = ColorUtils.getTextColorForBackground(fabColor);

        // setImageTintList exists only from API 21, so on older devices the icon keeps its own
        // colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setImageTintList(ColorStateList.valueOf(contrast));
        }
    }//applyColors()
}
