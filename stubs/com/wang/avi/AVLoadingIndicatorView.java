// Stand-in for AVLoadingIndicatorView (com.wang.avi), which the registry does not serve. A small
// loading indicator: three dots that pulse in turn in the indicator colour while it is shown.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private static final int DEFAULT_SIZE_DP = 40;
    private static final long PULSE_MILLIS = 750;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // XML attributes such as indicatorColor are not read here, unlike the library, so only
        // setIndicatorColor changes the colour.
        mPaint.setColor(Color.WHITE);
    }

    public void setIndicatorColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width / 6f, height / 2f) * 0.8f;
        float cy = getPaddingTop() + height / 2f;
        long now = SystemClock.uptimeMillis();
        int baseAlpha = mPaint.getAlpha();
        for (int i = 0; i < 3; i++) {
            // Each dot lags the previous one by a third of a pulse.
            float phase = ((now + i * PULSE_MILLIS / 3) % PULSE_MILLIS) / (float) PULSE_MILLIS;
            float scale = 0.5f + 0.5f * (float) Math.abs(Math.sin(Math.PI * phase));
            mPaint.setAlpha((int) (baseAlpha * scale));
            canvas.drawCircle(getPaddingLeft() + width * (2 * i + 1) / 6f, cy, radius * scale, mPaint);
        }
        mPaint.setAlpha(baseAlpha);
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
