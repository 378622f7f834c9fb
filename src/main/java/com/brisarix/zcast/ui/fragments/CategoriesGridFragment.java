/*
 * Shows the same categories as CategoriesListFragment in an auto-fit grid by overriding its
 * adapter factory and layout hook.
 */
package com.brisarix.zcast.ui.fragments;

import android.support.annotation.NonNull;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.CategoryItem;
import com.brisarix.zcast.ui.adapters.CategoriesGridAdapter;
import com.brisarix.zcast.ui.adapters.CategoriesListAdapter;
import com.brisarix.zcast.view.GridAutofitLayoutManager;
import com.brisarix.zcast.view.RecyclerMarginDecoration;

import java.util.List;

public class CategoriesGridFragment
  extends CategoriesListFragment
{
  public static CategoriesGridFragment newInstance()
  {
    return new CategoriesGridFragment();
  }
  
  @NonNull
  protected CategoriesListAdapter getCategoriesAdapter(List<CategoryItem> items)
  {
    // Passes the listener captured in onCreate, which is null when the activity does not implement
    // RecyclerClickListener.
    return new CategoriesGridAdapter(getActivity(), items, getRecyclerClickListener());
  }
  
  /**
   * Called from initUI; the float width is truncated, so 120.7px becomes 120, before going to
   * GridAutofitLayoutManager along with a margin decoration.
   */
  protected void setRecyclerLayout()
  {
    int width = (int)getResources().getDimension(R.dimen.cat_root_item_width);
    this.mRecyclerView.setLayoutManager(new GridAutofitLayoutManager(getActivity(), width));
    this.mRecyclerView.addItemDecoration(new RecyclerMarginDecoration(getActivity().getResources().getDimensionPixelSize(R.dimen.grid_item_margin)));
  }
}
