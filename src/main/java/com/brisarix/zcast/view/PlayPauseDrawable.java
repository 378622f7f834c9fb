/*
 * Paints a play/pause icon as one filled path in ColorCache's header text colour, built from two
 * four-point shapes whose corners are interpolated by mProgress. setPlay and setPause both go
 * through animateTo. That method either jumps straight to the target or runs a 200 ms
 * ValueAnimator, which updates mProgress and calls invalidateSelf on each frame. draw rebuilds the
 * path from the current bounds and progress on every call.
 */
package com.brisarix.zcast.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.brisarix.zcast.ui.view.custom.ColorCache;

/**
 * Draws two pause bars or a play triangle (made of the same two halves), morphing between them
 * when asked to animate.
 */
public class PlayPauseDrawable extends Drawable {

    private static final long ANIMATION_DURATION = 200;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /** 0 shows the pause bars, 1 the play triangle. */
    private float mProgress = 1f;
    /**
     * Only one animator runs at a time. A new request cancels the previous one, and the new
     * animation starts from wherever the old one left mProgress.
     */
    private ValueAnimator mAnimator;

    public PlayPauseDrawable(Context context) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(ColorCache.getHeaderTextColor());
    }

    public void setPlay(boolean animate) {
        animateTo(1f, animate);
    }

    public void setPause(boolean animate) {
        animateTo(0f, animate);
    }

    private void animateTo(float target, boolean animate) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // When the drawable is already at the target, no animator is made; in both cases the
        // progress is set and a redraw is requested.
        if (!animate || mProgress == target) {
            mProgress = target;
            invalidateSelf();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mProgress, target);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Animated values start from the progress at the time of the call, so reversing
                // partway through carries on from the current shape.
                mProgress = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        mAnimator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The icon fills a centred square half the length of the shorter side. For example, bounds
        // of 100x80 give a size of 40, and the square spans x 30..70 and y 20..60.
        float size = Math.min(b.width(), b.height()) / 2f;
        float left = b.exactCenterX() - size / 2f;
        float top = b.exactCenterY() - size / 2f;
        float right = left + size;
        float bottom = top + size;
        float mid = (left + right) / 2f;
        // Each pause bar is a third of the square wide, which leaves a third as the gap. At p = 1
        // the inner edges meet at mid, a quarter in from the top and the bottom, which lies on the
        // lines from the left corners to the tip at (right, cy), so the two halves form one
        // triangle.
        float barWidth = size / 3f;
        float quarter = size / 4f;
        float cy = b.exactCenterY();
        float p = mProgress;

        // The same Path is reused on every frame, so it has to be cleared first.
        mPath.reset();
        // Left bar -> left half of the triangle.
        addQuad(left, top, left, top,
                left + barWidth, top, mid, top + quarter,
                left + barWidth, bottom, mid, bottom - quarter,
                left, bottom, left, bottom, p);
        // Right bar -> right half of the triangle.
        addQuad(right - barWidth, top, mid, top + quarter,
                right, top, right, cy,
                right, bottom, right, cy,
                right - barWidth, bottom, mid, bottom - quarter, p);
        canvas.drawPath(mPath, mPaint);
    }

    /** Adds a four-point shape, each point taken between its pause (a) and play (b) place. */
    private void addQuad(float ax1, float ay1, float bx1, float by1,
                         float ax2, float ay2, float bx2, float by2,
                         float ax3, float ay3, float bx3, float by3,
                         float ax4, float ay4, float bx4, float by4, float p) {
        // p = 0 gives the a points and p = 1 the b points; for example, lerp(30, 50, 0.5) is 40.
        mPath.moveTo(lerp(ax1, bx1, p), lerp(ay1, by1, p));
        mPath.lineTo(lerp(ax2, bx2, p), lerp(ay2, by2, p));
        mPath.lineTo(lerp(ax3, bx3, p), lerp(ay3, by3, p));
        mPath.lineTo(lerp(ax4, bx4, p), lerp(ay4, by4, p));
        mPath.close();
    }

    private static float lerp(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the icon shape is painted and the rest of the bounds stays clear, hence
        // TRANSLUCENT.
        return PixelFormat.TRANSLUCENT;
    }
}
