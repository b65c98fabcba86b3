/*
 * Shows a short text in a pill-shaped badge sized from its font. setMessageCount normalises the
 * input, toggles visibility and requests layout, because the width depends on the text. onMeasure
 * sizes the badge from the current text, and onDraw fills the padded bounds. The view starts
 * hidden and becomes visible only once a non-empty text is set.
 */
package com.jalrera.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A red badge with a message count in it; gone while there is no count (empty or "0"), "99+" above 99.
 */
public class MessageCountView extends View {
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private String mText = "";

    public MessageCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBadgePaint.setColor(0xFFF24C4C);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        setVisibility(GONE);
    }

    public void setMessageCount(String count) {
        String text = count == null ? "" : count.trim();
        // Only all-digit strings are rewritten: "007" becomes "7", "120" becomes "99+", and "000"
        // becomes empty. Other text, such as "new", is shown as given after trimming.
        if (text.matches("\\d+")) {
            long value = Long.parseLong(text);
            text = value == 0 ? "" : value > 99 ? "99+" : String.valueOf(value);
        }
        mText = text;
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Height is 1.4 times the font's line height. Width is at least the height, so short
        // counts get a round badge, and longer text gains 0.6 of the height as side room. Example:
        // line height 12 gives height 17; text 20 wide gives width ceil(30.2) = 31.
        int height = (int) Math.ceil((metrics.descent - metrics.ascent) * 1.4f);
        int width = Math.max(height, (int) Math.ceil(mTextPaint.measureText(mText) + height * 0.6f));
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // A corner radius of half the shorter side makes both ends fully round.
        float radius = Math.min(mRect.width(), mRect.height()) / 2;
        canvas.drawRoundRect(mRect, radius, radius, mBadgePaint);
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Same baseline shift as for vertical centring: half of ascent plus descent is subtracted
        // from the centre.
        canvas.drawText(mText, mRect.centerX(), mRect.centerY() - (metrics.ascent + metrics.descent) / 2, mTextPaint);
    }
}
