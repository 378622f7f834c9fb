/*
 * Lists categories built from resource arrays in a vertical recycler. onCreate captures the
 * hosting activity as click listener when it implements one, initUI finds the recycler and calls
 * the overridable setRecyclerLayout, and onViewCreated builds the items and sets the adapter from
 * the overridable getCategoriesAdapter. Subclasses change presentation by overriding those two
 * hooks.
 */
package com.brisarix.zcast.ui.fragments;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brisarix.zcast.R;
import com.brisarix.zcast.model.CategoryItem;
import com.brisarix.zcast.ui.adapters.CategoriesListAdapter;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;

import java.util.ArrayList;
import java.util.List;

public class CategoriesListFragment
  extends BaseFragment
{
  public static final String TAG = CategoriesListFragment.class.getSimpleName();
  protected CategoriesListAdapter mAdapter;
  protected RecyclerClickListener mRecyclerClickListener;
  protected RecyclerView mRecyclerView;
  
  public static CategoriesListFragment newInstance()
  {
    return new CategoriesListFragment();
  }
  
  @NonNull
  protected CategoriesListAdapter getCategoriesAdapter(List<CategoryItem> items)
  {
    return new CategoriesListAdapter(getActivity(), items, this.mRecyclerClickListener);
  }
  
  /**
   * Builds one item per entry of cat_names from four parallel arrays read by the same index; the
   * other arrays must be at least as long.
   */
  public List<CategoryItem> getCategories()
  {
    String[] catNames = getResources().getStringArray(R.array.cat_names);
    String[] catUris = getResources().getStringArray(R.array.cat_uris);
    TypedArray catDrawables = getResources().obtainTypedArray(R.array.cat_drawables);
    TypedArray catPictures = getResources().obtainTypedArray(R.array.cat_images);
    List<CategoryItem> items = new ArrayList<>();
    for (int i = 0; i < catNames.length; i++) {
      // A missing or non-resource entry in either typed array yields resource id 0.
      items.add(new CategoryItem(catNames[i], catUris[i], catDrawables.getResourceId(i, 0), catPictures.getResourceId(i, 0)));
    }
    // Typed arrays are recycled once all ids have been read.
    catDrawables.recycle();
    catPictures.recycle();
    return items;
  }
  
  public int getFragmentLayout()
  {
    return R.layout.categories_fragment;
  }
  
  public RecyclerClickListener getRecyclerClickListener()
  {
    return this.mRecyclerClickListener;
  }
  
  protected void initUI(View view)
  {
    super.initUI(view);
    this.mRecyclerView = ((RecyclerView)view.findViewById(R.id.recycler));
    this.mRecyclerView.setHasFixedSize(true);
    setRecyclerLayout();
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Left null when the activity does not implement the interface, and adapters then receive
    // null.
    if ((getActivity() instanceof RecyclerClickListener)) {
      this.mRecyclerClickListener = ((RecyclerClickListener)getActivity());
    }
  }
  
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Runs after initUI, so mRecyclerView is already set when the adapter is attached.
    List<CategoryItem> items = getCategories();
    this.mAdapter = getCategoriesAdapter(items);
    this.mRecyclerView.setAdapter(this.mAdapter);
  }
  
  /**
   * Default vertical list; subclasses replace it to change the layout manager.
   */
  protected void setRecyclerLayout()
  {
    this.mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
  }
}
