/*
 * Hosts one subclass-made fragment in the main container, added in onCreate right after the base
 * activity has inflated and themed the layout. If the container starts collapsed, it grows into
 * view and then calls onFirstFragmentTransitionComplete.
 */
package com.brisarix.zcast.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.brisarix.zcast.R;

public abstract class BaseSingleFragmentActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.base_single_fragment_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (shouldLoadFirstFragment()) addFirstFragment();
    }

    protected boolean shouldLoadFirstFragment() {
        return true;
    }

    protected void addFirstFragment() {
        addFragmentToView(R.id.mainFragmentContainer, createFragmentOne());

        View fragmentContainer = findViewById(R.id.mainFragmentContainer);

        // The grow animation runs only when the layout starts the container at zero vertical
        // scale; otherwise onFirstFragmentTransitionComplete is never called.
        if (fragmentContainer != null && fragmentContainer.getScaleY() == 0.0f) {

            fragmentContainer
                    .animate()
                    .scaleY(1)
                    .setDuration(400)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // isDestroyed exists from API 17, so older devices call the hook
                            // without the check, while newer ones skip it for an activity
                            // destroyed during the 400 ms animation.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                if (!isDestroyed()) {
                                    onFirstFragmentTransitionComplete();
                                }
                            } else {
                                onFirstFragmentTransitionComplete();
                            }
                        }
                    }).start();
        }
    }

    protected abstract Fragment createFragmentOne();

    protected void onFirstFragmentTransitionComplete() {

    }
}
