/*
 * Switch that uses the cached typeface and repaints its thumb and track whenever setChecked is
 * called. Each constructor loads fixed unchecked colors and the accent from app settings, then
 * paints the unchecked state.
 */
package com.brisarix.zcast.ui.view.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.Switch;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;

public class AutoColorSwitch extends Switch {

    /**
     * The unchecked colors come from fixed resources, and the checked color from AppSetting rather
     * than ColorCache. initColors sets all three before each constructor's first applyColors call.
     */
    private int mUncheckedThumbColor;
    private int mUncheckedTrackColor;
    private int mCheckedColor;

    public AutoColorSwitch(Context context) {
        super(context);
        applyCustomFont(context);
        initColors(context);
        applyColors(false);
    }

    public AutoColorSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context);
        initColors(context);
        applyColors(false);
    }

    public AutoColorSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont(context);
        initColors(context);
        applyColors(false);
    }

    private void initColors(Context context) {
        mUncheckedThumbColor = ContextCompat.getColor(context, R.color.white);
        mUncheckedTrackColor = ContextCompat.getColor(context, R.color.dark_gray);
        mCheckedColor = AppSetting.getAccentColor(context);
    }

    private void applyColors(boolean isChecked) {
        setTextColor(ColorCache.getMainTextColor());
        int sdkInt = Build.VERSION.SDK_INT;
        // A failure while tinting is printed and swallowed, so the switch keeps whatever colors it
        // had.
        try {
            // getThumbDrawable and getTrackDrawable exist from API 16, hence the version check.
            if (sdkInt >= 16) {
                // MULTIPLY blends each color into the drawable's existing pixels rather than
                // replacing them. When checked, the thumb and track both take the accent.
                getThumbDrawable().setColorFilter(isChecked ? mCheckedColor : mUncheckedThumbColor, PorterDuff.Mode.MULTIPLY);
                getTrackDrawable().setColorFilter(!isChecked ? mUncheckedTrackColor : mCheckedColor, PorterDuff.Mode.MULTIPLY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyCustomFont(Context context) {
        Typeface customFont = FontCache.getTypeface();
        if (customFont != null) {
            setTypeface(customFont);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        applyColors(checked);
    }
}
