/*
 * Binds an in-memory list of category items to a RecyclerView; each row shows a title, an icon
 * resource and a picture loaded through Glide. Taps report the position, the picture view and the
 * item to a RecyclerClickListener. Subclasses change only the row layout, through getItemLayout,
 * which onCreateViewHolder calls.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brisarix.zcast.R;
import com.brisarix.zcast.model.CategoryItem;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;

import java.util.List;

public class CategoriesListAdapter extends RecyclerView.Adapter<CategoriesListAdapter.ViewHolder> {

    protected Context mContext;
    protected List<CategoryItem> mItems;
    private static final String TAG = CategoriesListAdapter.class.getSimpleName();
    private RecyclerClickListener mRecyclerClickListener;

    public CategoriesListAdapter(Context context, List<CategoryItem> items,
                                 RecyclerClickListener recyclerClickListener) {
        mItems = items;
        mContext = context;
        mRecyclerClickListener = recyclerClickListener;
    }

    @Override
    public CategoriesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(getItemLayout(), parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoriesListAdapter.ViewHolder holder, int position) {
        CategoryItem item = mItems.get(position);
        holder.title.setText(item.getTitle());
        holder.icon.setImageResource(item.getIcon());
        // The picture value is handed to Glide as an Integer, which Glide treats as a resource id.
        Glide.with(mContext).load(Integer.valueOf(item.getPicture())).into(holder.picture);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Overridden by the grid subclass; onCreateViewHolder inflates whatever layout this returns.
     */
    public int getItemLayout() {
        return R.layout.categories_list_item;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public ImageView icon;
        public ImageView picture;

        public ViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.category_title);
            icon = (ImageView) v.findViewById(R.id.category_img);
            picture = (ImageView) v.findViewById(R.id.category_picture);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The picture view is passed together with the item at the tapped position; with no
            // listener set, the tap is only logged.
            if (mRecyclerClickListener != null) {
                mRecyclerClickListener.onItemClicked(getAdapterPosition(),
                        picture, mItems.get(getAdapterPosition()));
            } else {
                Log.d(TAG, "recyclerClickListener is null");
            }
        }
    }
}
