/*
 * Image view tinted by color filter: the cached main text color by default, or an accent-based
 * color when marked selected.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.brisarix.zcast.R;
import com.brisarix.zcast.utilities.ColorUtils;

public class AutoColorImageView extends AppCompatImageView {

    public AutoColorImageView(Context context) {
        this(context, null, 0);
    }

    public AutoColorImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoColorImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultColor();
    }

    /**
     * Call this after selection ends to restore the default tint.
     */
    public void setDefaultColor() {
        setColorFilter(ColorCache.getMainTextColor());
    }

    public void setSelectedColor() {
        int accentColor = ColorCache.getAccentColor();
        int bgColor = ColorCache.getSecondaryBackgroundColor();
        // When the accent and card background are both light or both dark, the accent would blend
        // in, so a fixed color resource replaces it. For example, a light accent on a light card
        // takes the resource color, while a light accent on a dark card keeps the accent.
        int colorToApply = accentColor;
        //Background is Bright while Accent is also Bright
        if (ColorUtils.isLightColor(accentColor) && ColorUtils.isLightColor(bgColor)) {
            colorToApply = ContextCompat.getColor(getContext(), R.color.googleDocsPrimary);
        } else if (ColorUtils.isDarkColor(accentColor) && ColorUtils.isDarkColor(bgColor)) {
            colorToApply = ContextCompat.getColor(getContext(), R.color.googleDocsPrimary);
        }
        setColorFilter(colorToApply);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }
}
