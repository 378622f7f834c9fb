/*
 * Vertical floating action menu. Its XML children are the actions; in onFinishInflate a main
 * button is added after them, which puts it at the bottom, and its clicks call toggle. applyState
 * shows the actions only while expanded and turns the main button's plus icon.
 */
package com.brisarix.zcast.ui.view.floatingactionbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.brisarix.zcast.ui.view.custom.ColorCache;

/**
 * A column of action buttons above a main button. The main button toggles the menu; the actions
 * declared as children are only visible while it is expanded.
 */
public class FloatingActionsMenu extends LinearLayout implements View.OnClickListener {

    private FloatingActionButton mMainButton;
    /**
     * Starts false, so the actions are hidden as soon as inflation finishes.
     */
    private boolean mExpanded;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Actions stack in a column, with END and BOTTOM gravity pinning them to the lower corner.
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMainButton = new FloatingActionButton(getContext());
        mMainButton.setImageResource(android.R.drawable.ic_input_add);
        // The main button takes the cached accent color when it is built.
        mMainButton.setBackgroundTintList(ColorStateList.valueOf(ColorCache.getAccentColor()));
        mMainButton.setOnClickListener(this);
        // Added after the inflated children, so it is the last child and sits below them.
        addView(mMainButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        applyState();
    }

    @Override
    public void onClick(View v) {
        toggle();
    }

    public void toggle() {
        mExpanded = !mExpanded;
        applyState();
    }

    private void applyState() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mMainButton) {
                // GONE rather than INVISIBLE, so hidden actions take no space and the column
                // collapses onto the main button.
                child.setVisibility(mExpanded ? VISIBLE : GONE);
            }
        }
        // A plus sign turned 45 degrees reads as a close cross while the menu is open.
        mMainButton.setRotation(mExpanded ? 45 : 0);
    }
}
