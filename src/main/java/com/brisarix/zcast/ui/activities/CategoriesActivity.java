/*
 * Lists categories and opens the tapped one in CategoryActivity, with a shared-element transition
 * from the tapped view when the platform and the view allow it.
 */
package com.brisarix.zcast.ui.activities;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brisarix.zcast.model.CategoryItem;
import com.brisarix.zcast.ui.fragments.CategoriesListFragment;
import com.brisarix.zcast.ui.interfaces.RecyclerClickListener;

public class CategoriesActivity extends BaseSingleFragmentToolBarActivity implements RecyclerClickListener {

    @Override
    protected Fragment createFragmentOne() {
        return CategoriesListFragment.newInstance();
    }

    @Override
    public void onItemClicked(int position, View view, Object item) {
        // Items of other types are ignored, as are all long clicks.
        if (item instanceof CategoryItem) startCategoryActivity((CategoryItem)item, view);
    }

    @Override
    public void onItemLongClicked(int position, Object item) {

    }

    private void startCategoryActivity(CategoryItem item, View view){
        final Intent i = new Intent(this, CategoryActivity.class);
        // The key must match the "Category" extra that CategoryActivity reads back as a
        // Serializable.
        i.putExtra("Category", item);
        // Scene transitions need API 21 and a transition name on the view to match the shared
        // element in the new screen; otherwise the activity is started plainly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view.getTransitionName() != null) {
            startWithTransition(view, i);
        } else {
            startActivity(i);
        }
    }

    @TargetApi(21)
    public void startWithTransition(View view, Intent intent) {
        Bundle options = ActivityOptions.makeSceneTransitionAnimation(this,
                view, view.getTransitionName()).toBundle();
        startActivity(intent, options);
    }
}
