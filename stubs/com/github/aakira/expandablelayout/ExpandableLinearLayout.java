// Stand-in for ExpandableLinearLayout (com.github.aakira.expandablelayout), which the registry
// does not serve. A LinearLayout that is shown (expanded) or gone (collapsed); toggle() grows or
// shrinks its height over the given time.
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {

    private boolean mExpanded = true;
    private ValueAnimator mAnimator;

    public ExpandableLinearLayout(Context context) {
        this(context, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        // The attributes are passed only to LinearLayout; the library's own expandable-layout XML
        // attributes are not read by this stub.
        super(context, attrs);
    }

    /**
     * Rows reused by a RecyclerView are collapsed by their adapters on bind, so nothing else is
     * needed here.
     */
    public void setInRecyclerView(boolean inRecyclerView) {
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void collapse() {
        cancelAnimation();
        mExpanded = false;
        setVisibility(GONE);
    }

    public void toggle(long duration, TimeInterpolator interpolator) {
        cancelAnimation();
        mExpanded = !mExpanded;
        int from = getVisibility() == VISIBLE ? getHeight() : 0;
        // Only the height is measured and animated, whatever the orientation, while the library
        // can also expand a horizontal layout.
        int to = 0;
        if (mExpanded) {
            // Measure the full height at the width the parent gives.
            View parent = (View) getParent();
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            to = getMeasuredHeight();
        }
        getLayoutParams().height = from;
        setVisibility(VISIBLE);
        requestLayout();
        mAnimator = ValueAnimator.ofInt(from, to);
        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(interpolator);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                getLayoutParams().height = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setVisibility(mExpanded ? VISIBLE : GONE);
            }
        });
        mAnimator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.removeAllListeners();
            animator.cancel();
            getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }
}
