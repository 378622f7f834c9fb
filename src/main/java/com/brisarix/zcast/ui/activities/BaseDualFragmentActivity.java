/*
 * Adds a second fragment slot to the single-fragment activity: its own layout holds both
 * containers, and once the first fragment is placed, onCreate puts the fragment from
 * createFragmentTwo into the player container unless shouldLoadSecondFragment returns false.
 */
package com.brisarix.zcast.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brisarix.zcast.R;

public abstract class BaseDualFragmentActivity extends BaseSingleFragmentActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.base_dual_fragment_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (shouldLoadSecondFragment()) addSecondFragment();
    }

    protected void addSecondFragment() {
        addFragmentToView(R.id.playerFragmentContainer, createFragmentTwo());
    }

    protected abstract Fragment createFragmentTwo();

    protected boolean shouldLoadSecondFragment() {
        return true;
    }
}
