/*
 * Turns the activity's toolbar into the support action bar with an up arrow, colours its title and
 * arrow with the cached main text color, and makes up navigation behave like the back button. The
 * layout comes from getLayoutResId(), and initUI() styles the toolbar after the base class has
 * done its own setup.
 */
package com.brisarix.zcast.ui.activities;

import android.graphics.PorterDuff;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.brisarix.zcast.R;
import com.brisarix.zcast.ui.view.custom.ColorCache;

/**
 * BaseSingleFragmentActivity with a toolbar as the action bar; its up arrow goes back.
 */
public abstract class BaseSingleFragmentToolBarActivity extends BaseSingleFragmentActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.base_single_fragment_toolbar_activity;
    }

    @Override
    protected void initUI() {
        super.initUI();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be the support action bar before getSupportActionBar() can return it
        // and enable the up arrow.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        int textColor = ColorCache.getMainTextColor();
        toolbar.setTitleTextColor(textColor);
        // The up arrow is placed on the toolbar by setDisplayHomeAsUpEnabled above, so it is
        // tinted after that call; SRC_ATOP recolours the icon's visible pixels and keeps its
        // shape.
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // True tells the system the up press was handled.
        return true;
    }
}
