/*
 * Seek bar whose track and thumb take the cached accent color at construction. That color is
 * shifted to a contrasting one when it would vanish against the card background. setColors applies
 * a color exactly as given, with no contrast check.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.brisarix.zcast.utilities.ColorUtils;

public class AutoColorSeekBar extends AppCompatSeekBar {

    public AutoColorSeekBar(Context context) {
        super(context);
        applyColor(context);
    }

    public AutoColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyColor(context);
    }

    public AutoColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColor(context);
    }

    private void applyColor(Context context) {
        int accentColor = ColorCache.getAccentColor();
        updateColor(accentColor);
    }

    public void updateColor(int color) {
        final int bgColor = ColorCache.getSecondaryBackgroundColor();
        // When the color and the background are both dark, or both light, the color is swapped for
        // the text color suited to it as a background. For example, a dark accent on a dark card
        // becomes the light text color picked for a dark background.
        if (ColorUtils.isDarkColor(bgColor) && ColorUtils.isDarkColor(color)) {
            color = ColorUtils.getTextColorForBackground(color);
        } else if (ColorUtils.isLightColor(bgColor) && ColorUtils.isLightColor(color)) {
            color = ColorUtils.getTextColorForBackground(color);
        }
        getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setColors(int color) {
        getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
