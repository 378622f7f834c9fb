/*
 * A round knob widget: onTouchEvent turns the touch angle around the centre into a progress from
 * MIN to MAX, setProgress clamps and stores it and tells the listener, and onDraw paints a dim
 * full track, an accent arc as long as the progress, and the label in the middle. Android canvas
 * angles run clockwise from three o'clock, so the arc starts at 120 degrees (lower left) and
 * sweeps 300 degrees to 60 degrees (lower right), leaving a 60 degree gap at the bottom. Colors
 * are read from ColorCache on every draw.
 */
package com.brisarix.zcast.ui.croller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.brisarix.zcast.ui.view.custom.ColorCache;
import com.brisarix.zcast.ui.view.custom.FontCache;

/**
 * A round knob. Dragging around its centre sets the progress between MIN and MAX along a 300
 * degree arc that starts at the lower left; the label is drawn in the middle.
 */
public class Croller extends View {

    /**
     * MIN and MAX bound both the value set in code and the value picked by dragging.
     */
    private static final int MIN = 1;
    private static final int MAX = 24;
    private static final float START_ANGLE = 120;
    private static final float SWEEP_ANGLE = 300;

    public interface onProgressChangedListener {
        void onProgressChanged(int progress);
    }

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private onProgressChangedListener mListener;
    private int mProgress = MIN;
    private String mLabel = "";

    public Croller(Context context) {
        this(context, null);
    }

    public Croller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setStrokeWidth(6 * density);
        mCirclePaint.setColor(ColorCache.getSecondaryBackgroundColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        mTextPaint.setColor(ColorCache.getMainTextColor());
        if (FontCache.getTypeface() != null) {
            mTextPaint.setTypeface(FontCache.getTypeface());
        }
    }

    public void setOnProgressChangedListener(onProgressChangedListener listener) {
        mListener = listener;
    }

    /** Clamps to MIN..MAX and tells the listener. */
    public void setProgress(int progress) {
        // setProgress(30) stores 24 and setProgress(0) stores 1; the listener hears every call,
        // even when the value did not change.
        mProgress = Math.max(MIN, Math.min(MAX, progress));
        invalidate();
        if (mListener != null) {
            mListener.onProgressChanged(mProgress);
        }
    }

    public int getProgress() {
        return mProgress;
    }

    public void setLabel(String label) {
        mLabel = label;
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The knob fits the smaller padded side, and the stroke width is subtracted so the arc
        // stays inside the view; e.g. a 200x200 view at density 2 has a 12px stroke and radius 88.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - mArcPaint.getStrokeWidth();
        // A view too small for the stroke draws nothing.
        if (radius <= 0) {
            return;
        }
        // A disabled knob draws its arc and label faded to alpha 90 of 255.
        int alpha = isEnabled() ? 255 : 90;
        canvas.drawCircle(cx, cy, radius * 0.8f, mCirclePaint);

        mArcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        mArcPaint.setColor(ColorCache.getMainTextColor());
        // setColor resets alpha, so the alpha is always set after the color.
        mArcPaint.setAlpha(60);
        canvas.drawArc(mArcBounds, START_ANGLE, SWEEP_ANGLE, false, mArcPaint);
        mArcPaint.setColor(ColorCache.getAccentColor());
        mArcPaint.setAlpha(alpha);
        // The progress arc is a share of the 300 degrees; progress 13 sweeps 300 * 12 / 23, about
        // 156.5 degrees.
        canvas.drawArc(mArcBounds, START_ANGLE, SWEEP_ANGLE * (mProgress - MIN) / (MAX - MIN), false, mArcPaint);

        mTextPaint.setAlpha(alpha);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the text's middle sits on cy.
        canvas.drawText(mLabel, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a surrounding pager from taking the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            // ACTION_DOWN falls through here, so the first touch already sets the progress.
            case MotionEvent.ACTION_MOVE:
                // With y growing downward, atan2 gives the same clockwise angle that drawArc uses.
                double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f,
                        event.getX() - getWidth() / 2f));
                // Offset from the arc start, brought into 0..360; touching straight above the
                // centre gives angle -90 and along 150, which rounds to progress 13.
                double along = ((angle - START_ANGLE) % 360 + 360) % 360;
                if (along > SWEEP_ANGLE) {
                    // In the gap at the bottom: snap to the nearer end.
                    along = along > (360 + SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
                }
                // The listener only hears about drags that change the value.
                int progress = MIN + (int) Math.round(along / SWEEP_ANGLE * (MAX - MIN));
                if (progress != mProgress) {
                    setProgress(progress);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Gives touch handling back to the parent once the drag ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
