/*
 * Compound button that inflates a layout into this LinearLayout and colors the inner button's
 * gradient background and title from XML attributes. Custom attributes supply the two colors, and
 * the standard android:text attribute is read separately for the title. setText and setBackground
 * later change the title and the fill color. Both do nothing when the four-argument constructor
 * built the view, since it skips inflation.
 */
package com.brisarix.zcast.ui.view.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisarix.zcast.R;

public class CustomButton extends LinearLayout {

    private TextView mTitle;
    private GradientDrawable mBackgroundDrawable;

    public CustomButton(Context context) {
        this(context, null);
    }

    public CustomButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Load attributes
        final TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.CustomButton, defStyleAttr, 0);

        // The defaults are an accent background and white text.
        final int bgColor = typedArray.getColor(R.styleable.CustomButton_buttonBackgroundColor, ColorCache.getAccentColor());
        final int textColor = typedArray.getColor(R.styleable.CustomButton_buttonTextColor, ContextCompat.getColor(context, R.color.white));

        // android:text is read through a one-entry array, so its value sits at index 0.
        final int[] textAttr = new int[] { android.R.attr.text };
        final TypedArray a = context.obtainStyledAttributes(attrs, textAttr);
        final CharSequence title = a.getText(0);
        a.recycle();

        final View v = LayoutInflater.from(context).inflate(R.layout.messenger_button, this);
        final View button = v.findViewById(R.id.button);

        // The cast requires the button's current background state to be a GradientDrawable; any
        // other drawable throws ClassCastException. setColor then changes that drawable directly.
        mBackgroundDrawable = (GradientDrawable) button.getBackground().getCurrent();
        mBackgroundDrawable.setColor(bgColor);

        mTitle = (TextView) v.findViewById(R.id.button_title);
        mTitle.setTextColor(textColor);
        // The title is always shown in upper case, both here and in setText. Without android:text
        // the title stays empty.
        if (title != null) {
            mTitle.setText(title.toString().toUpperCase());
        }

        typedArray.recycle();
    }

    @TargetApi(21)
    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // This constructor leaves mTitle and mBackgroundDrawable null, which the null checks in
        // setText and setBackground handle.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setText(String text) {
        if (mTitle != null) {
            mTitle.setText(text.toUpperCase());
        }
    }

    public void setBackground(int color) {
        if (mBackgroundDrawable != null) {
            mBackgroundDrawable.setColor(color);
        }
    }
}
