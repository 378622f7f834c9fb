/*
 * Spinner adapter for the sort option labels. Both the closed spinner view and each drop-down row
 * go through applyStyle, which sets the main text color and, when one is cached, the app typeface.
 */
package com.brisarix.zcast.ui.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.ui.view.custom.FontCache;

import java.util.List;

/**
 * Spinner adapter for the sort option labels, drawn in the app's font and main text color.
 */
public class SortAdapter extends ArrayAdapter<String> {

    public SortAdapter(Context context, List<String> sortOptions) {
        super(context, android.R.layout.simple_spinner_item, sortOptions);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Style is applied on every call because recycled views come back through convertView.
        return applyStyle(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return applyStyle(super.getDropDownView(position, convertView, parent));
    }

    private View applyStyle(View view) {
        // The two android.R spinner layouts used here have a TextView as their root, so the cast
        // holds.
        TextView textView = (TextView) view;
        textView.setTextColor(ColorCache.getMainTextColor());
        Typeface typeface = FontCache.getTypeface();
        // With no cached typeface the layout's default font stays.
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
        return view;
    }
}
