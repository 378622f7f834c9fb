/*
 * Passes its items and fragment manager straight to CategoryListAdapter and changes only the row
 * layout, returning the category grid item layout from getItemLayout.
 */
package com.brisarix.zcast.ui.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.ITunesEntry;

import java.util.List;

public class CategoryGridAdapter extends CategoryListAdapter {

  public CategoryGridAdapter(Context context, List<ITunesEntry> items,
                             FragmentManager fragmentManager) {
    super(context, items, fragmentManager);
  }

  @Override
  public int getItemLayout() {
    return R.layout.category_grid_item;
  }
}
