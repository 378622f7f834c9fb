/*
 * Shows a list of fonts, each with a checkbox and each name drawn in its own typeface, and lets
 * one font be chosen. A tap clears the selected flag on every Font in the list, sets it on the
 * tapped one, saves that font's file name through AppSetting, rebuilds FontCache and redraws all
 * rows. Each checkbox therefore follows the flags kept in the Font objects. The list passed to the
 * constructor is held by reference, so those flag changes also show up in the caller's objects.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.application.AppSetting;
import com.brisarix.zcast.model.Font;
import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.ui.view.custom.FontCache;

import java.util.List;

public class FontsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = FontsAdapter.class.getSimpleName();
    protected List<Font> mItems;
    protected Context mContext;
    protected FragmentManager mFragmentManager;
    /**
     * Row background taken from ColorCache. A value of zero leaves the layout's own background in
     * place.
     */
    private int mActivityHeaderBackground;

    public FontsAdapter(Context context, List<Font> fonts, FragmentManager fragmentManager) {
        mItems = fonts;
        mContext = context;
        mFragmentManager = fragmentManager;
        mActivityHeaderBackground = ColorCache.getSecondaryBackgroundColor();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.font_style_default, parent, false);

        return new FontViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Font item = mItems.get(position);
        ((FontViewHolder) holder).bindView(item);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class FontViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout rootView;
        public TextView fontName;
        public CheckBox selectionCheckBox;

        public FontViewHolder(View itemView) {
            super(itemView);
            rootView = (LinearLayout) itemView.findViewById(R.id.root_view);
            fontName = (TextView) itemView.findViewById(R.id.replyText);
            selectionCheckBox = (CheckBox) itemView.findViewById(R.id.selection_checkbox);
            selectionCheckBox.setFocusableInTouchMode(false);
            selectionCheckBox.setFocusable(false);
            itemView.setOnClickListener(this);
            // The row and the checkbox both route to onClick, so tapping either one selects the
            // font.
            selectionCheckBox.setOnClickListener(this);
        }


        public void bindView(Font font) {
            fontName.setText(font.getName());
            // A font whose file name equals SYSTEM_FONT is shown in the default typeface. Any other
            // font is loaded from assets with its file name as the path, on every bind.
            if (!font.getFileName().equals(FontCache.SYSTEM_FONT)) {
                // A Typeface is created from the asset file on every bind, including each time a
                // recycled row is bound again.
                Typeface tf = Typeface.createFromAsset(mContext.getAssets(), font.getFileName());
                fontName.setTypeface(tf);
            } else {
                fontName.setTypeface(Typeface.DEFAULT);
            }
            // The checkbox is set from the model flag on every bind, because a recycled holder
            // would otherwise keep the previous row's checked state.
            if (font.isSelected()) {
                selectionCheckBox.setChecked(true);
            } else {
                selectionCheckBox.setChecked(false);
            }
            if (mActivityHeaderBackground != 0) {
                rootView.setBackgroundColor(mActivityHeaderBackground);
            }
        }

        @Override
        public void onClick(View v) {
            // A tap before the list is laid out again after a change has no position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            // Clearing every flag first means that, once the tapped item is set below, exactly one
            // font is selected.
            for (Font font : mItems) {
                font.setSelected(false);
            }

            Font item = mItems.get(getAdapterPosition());
            item.setSelected(true);
            AppSetting.saveFontSetting(mContext, item.getFileName());
            // The font cache is cleared and the system-font flag re-read after saving so that
            // typefaces are rebuilt from the new setting. A full redraw then refreshes every row's
            // checkbox.
            FontCache.clearCache();
            FontCache.init(mContext);
            notifyDataSetChanged();

        }

    }
}
