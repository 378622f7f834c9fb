/*
 * Shows the entries of an OPML list, each with a checkbox, and keeps the selection in the OPMLItem
 * objects themselves. A tap on a row flips that item's selected flag and sets the row's checkbox
 * to match. getSelected later collects the flagged items in list order. Because the flag lives on
 * the items, bindView restores the right checked state when a row is recycled.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.OPMLItem;

import java.util.ArrayList;
import java.util.List;

public class OPMLAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    protected Context mContext;
    protected List<OPMLItem> mItems;

    public OPMLAdapter(Context context, List<OPMLItem> opmlList) {
        mItems = opmlList;
        mContext = context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_opml, parent, false);

        return new OPMLViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OPMLItem item = mItems.get(position);
        ((OPMLViewHolder) holder).bindView(item);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    /**
     * Returns a new list on every call, empty when nothing is selected. Adding to it or removing
     * from it does not change the adapter's items.
     */
    public ArrayList<OPMLItem> getSelected() {
        ArrayList<OPMLItem> selectedOPMLItems = new ArrayList<>();

        for (OPMLItem opmlItem : mItems) {
            if (opmlItem.isSelected()) {
                selectedOPMLItems.add(opmlItem);
            }
        }

        return selectedOPMLItems;
    }

    public class OPMLViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView mTitle;
        public CheckBox mOPMLCheckBox;

        public OPMLViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.opmlTitle);
            mOPMLCheckBox = (CheckBox) itemView.findViewById(R.id.opmlcheckBox);
            itemView.setOnClickListener(this);
        }


        public void bindView(OPMLItem item) {
            mTitle.setText(item.getTitle());
            // Set from the item on each bind, so a recycled row never shows another row's checked
            // state.
            mOPMLCheckBox.setChecked(item.isSelected());
        }

        @Override
        public void onClick(View v) {

            OPMLItem item = mItems.get(getAdapterPosition());

            boolean isSelected = item.isSelected();

            item.setSelected(!isSelected);

            // The checkbox is set directly rather than through a notify call, so only this row
            // changes and it is not rebound.
            mOPMLCheckBox.setChecked(!isSelected);

        }

    }
}
