// Stand-in for SlidingUpPanelLayout (com.sothree.slidinguppanel; the served 3.4.0 lacks
// setAntiDragView). Holds exactly two children: the main content and the panel. Collapsed, the
// panel's top panelHeight pixels show at the bottom below the content; expanded, the panel covers
// the whole layout. The panel can be dragged up and down (except from inside the anti-drag view)
// and a tap on the collapsed panel expands it. Listeners hear every slide and state change.
package com.sothree.slidinguppanel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelSlideListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private PanelState mState = PanelState.COLLAPSED;
    private int mPanelHeight;
    /**
     * 0 when collapsed, 1 when expanded.
     */
    private float mSlideOffset;
    private View mAntiDragView;
    private ValueAnimator mSettleAnimator;

    private float mDownX;
    private float mDownY;
    private float mDragStartOffset;
    private boolean mCanDrag;
    private boolean mDragging;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPanelHeight = (int) (68 * getResources().getDisplayMetrics().density);
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        mListeners.add(listener);
    }

    /**
     * Drags that start inside this view are left to it and do not move the panel.
     */
    public void setAntiDragView(View antiDragView) {
        mAntiDragView = antiDragView;
    }

    public void setPanelHeight(int height) {
        mPanelHeight = height;
        requestLayout();
    }

    public PanelState getPanelState() {
        return mState;
    }

    /**
     * Moves the panel there at once. DRAGGING is only ever set by a drag and is ignored here.
     */
    public void setPanelState(PanelState state) {
        // Null or DRAGGING is silently ignored here, while the library throws
        // IllegalArgumentException for both; the library also animates to a new state once laid
        // out instead of jumping.
        if (state == null || state == PanelState.DRAGGING) {
            return;
        }
        cancelSettle();
        setSlideOffset(state == PanelState.EXPANDED || state == PanelState.ANCHORED ? 1f : 0f);
        changeState(state);
        requestLayout();
    }

    private View getPanel() {
        return getChildAt(1);
    }

    private void changeState(PanelState state) {
        PanelState previous = mState;
        if (previous == state) {
            return;
        }
        mState = state;
        for (PanelSlideListener listener : new ArrayList<>(mListeners)) {
            listener.onPanelStateChanged(getPanel(), previous, state);
        }
    }

    private void setSlideOffset(float offset) {
        mSlideOffset = Math.max(0f, Math.min(1f, offset));
        applyPanelPosition();
        for (PanelSlideListener listener : new ArrayList<>(mListeners)) {
            listener.onPanelSlide(getPanel(), mSlideOffset);
        }
    }

    private int getSlideRange() {
        return getHeight() - getPaddingTop() - getPaddingBottom() - mPanelHeight;
    }

    private void applyPanelPosition() {
        View panel = getPanel();
        if (panel != null) {
            panel.setTranslationY(mState == PanelState.HIDDEN
                    ? getHeight() : getSlideRange() * (1f - mSlideOffset));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        // Children past the second are ignored and a missing one is skipped, where the library
        // throws IllegalStateException unless there are exactly two.
        View main = getChildAt(0);
        if (main != null) {
            int mainHeight = innerHeight - (mState == PanelState.HIDDEN ? 0 : mPanelHeight);
            main.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, mainHeight), MeasureSpec.EXACTLY));
        }
        View panel = getPanel();
        if (panel != null) {
            // The panel always gets the full inner height, while the library honours its
            // layout_height, measuring wrap_content with AT_MOST.
            panel.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both children sit at the top; the panel is moved down by its translation.
        for (int i = 0; i < getChildCount() && i < 2; i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        applyPanelPosition();
    }

    private boolean isOnPanel(MotionEvent ev) {
        View panel = getPanel();
        return panel != null && mState != PanelState.HIDDEN
                && ev.getY() >= panel.getTop() + panel.getTranslationY();
    }

    private boolean isOnAntiDragView(MotionEvent ev) {
        if (mAntiDragView == null || !mAntiDragView.isShown()) {
            return false;
        }
        int[] location = new int[2];
        mAntiDragView.getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        return x >= location[0] && x < location[0] + mAntiDragView.getWidth()
                && y >= location[1] && y < location[1] + mAntiDragView.getHeight();
    }

    /** Records where a touch starts and whether it may drag the panel. */
    private boolean startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        mCanDrag = isOnPanel(ev) && !isOnAntiDragView(ev);
        return mCanDrag;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return mCanDrag && startDragIfMoved(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch.
                return startTouch(ev);
            case MotionEvent.ACTION_MOVE:
                if (mCanDrag && (mDragging || startDragIfMoved(ev))) {
                    setSlideOffset(mDragStartOffset + (mDownY - ev.getY()) / Math.max(1, getSlideRange()));
                }
                return mCanDrag;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    // Release picks the nearer end and ignores fling velocity, which in the
                    // library can carry the panel either way.
                    settle(mSlideOffset > 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
                } else if (mCanDrag && mState == PanelState.COLLAPSED) {
                    setPanelState(PanelState.EXPANDED);
                }
                mDragging = false;
                return mCanDrag;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    settle(mSlideOffset > 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
                }
                mDragging = false;
                return mCanDrag;
        }
        return false;
    }

    private boolean startDragIfMoved(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(ev.getX() - mDownX)) {
            cancelSettle();
            mDragging = true;
            // The drag continues from where the finger is now, so the panel does not jump.
            mDownY = ev.getY();
            mDragStartOffset = mSlideOffset;
            changeState(PanelState.DRAGGING);
            return true;
        }
        return false;
    }

    private void settle(final PanelState target) {
        cancelSettle();
        mSettleAnimator = ValueAnimator.ofFloat(mSlideOffset, target == PanelState.EXPANDED ? 1f : 0f);
        mSettleAnimator.setDuration(200);
        mSettleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        mSettleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mSettleAnimator = null;
                changeState(target);
            }
        });
        mSettleAnimator.start();
    }

    private void cancelSettle() {
        if (mSettleAnimator != null) {
            ValueAnimator animator = mSettleAnimator;
            mSettleAnimator = null;
            animator.removeAllListeners();
            animator.cancel();
        }
    }
}
