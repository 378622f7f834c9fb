/*
 * A text span that draws and measures its text with a given Typeface object.
 */
package com.brisarix.zcast.ui.view.custom;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws with a given Typeface instead of a family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        // The family name only satisfies TypefaceSpan's constructor; both overrides below set
        // mTypeface instead.
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // The typeface is set for measuring as well as drawing, so the laid-out width matches the
        // drawn glyphs.
        paint.setTypeface(mTypeface);
    }
}
