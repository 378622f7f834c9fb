/*
 * Uses the same items, binding and click handling as CategoriesListAdapter, but inflates each row
 * from the grid item layout by overriding getItemLayout.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.CategoryItem;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;

import java.util.List;

public class CategoriesGridAdapter extends CategoriesListAdapter {

  public CategoriesGridAdapter(Context context, List<CategoryItem> items,
                               RecyclerClickListener recyclerClickListener) {
    super(context, items, recyclerClickListener);
  }

  @Override
  public int getItemLayout() {
    return R.layout.categories_grid_item;
  }
}
