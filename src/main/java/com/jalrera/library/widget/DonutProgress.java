/*
 * Draws a full background ring, then a progress arc over it, then the percentage as text. All
 * three sit inside the largest centred square that fits the padded area. The arc and the text
 * share one colour. setProgress clamps the value and repaints, and onDraw recomputes the geometry
 * on every pass, so size changes need no extra handling.
 */
package com.jalrera.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0 to 100), the percentage in its middle.
 */
public class DonutProgress extends View {
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mStrokeWidth;
    private int mProgress;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);
        mTextPaint.setColor(0xFF3CB371);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    public void setProgress(int progress) {
        // Clamps to the 0 to 100 range: 150 becomes 100, and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        // A stroke is centred on its path, so the oval is inset by half the stroke width;
        // otherwise the outer half of the ring would fall outside the square.
        float inset = mStrokeWidth / 2;
        mRect.set(left + inset, top + inset, left + size - inset, top + size - inset);
        mRingPaint.setColor(0xFFE5E5E5);
        canvas.drawArc(mRect, 0, 360, false, mRingPaint);
        mRingPaint.setColor(0xFF3CB371);
        // Angle 0 points right, so -90 starts at the top, and a positive sweep runs clockwise.
        // Each percent is 3.6 degrees, so 25 sweeps 90 degrees.
        canvas.drawArc(mRect, -90, mProgress * 3.6f, false, mRingPaint);
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Ascent is negative, so subtracting (ascent + descent) / 2 moves the baseline down to
        // centre the glyphs vertically. For example, ascent -14 and descent 4 shift it by 5.
        canvas.drawText(mProgress + "%", mRect.centerX(), mRect.centerY() - (metrics.ascent + metrics.descent) / 2, mTextPaint);
    }
}
