/*
 * Draws a rectangle one page-width wide whose left edge follows the pager's scroll. The listener
 * attached by setViewPager records the page position, the fractional offset and the scroll state.
 * onDraw turns these values into coordinates on each repaint.
 */
package com.jalrera.library.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A line under the current page of a ViewPager, one page wide (the view's width divided by the pages),
 * following the scroll. With fades on, the line shows only while the pager is being scrolled.
 */
public class UnderlinePageIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    /**
     * Defaults to true, so nothing is drawn while the pager is idle until setFades(false) is
     * called.
     */
    private boolean mFades = true;
    private int mPosition;
    private float mOffset;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private final ViewPager.OnPageChangeListener mListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mPosition = position;
            mOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            // Applied only while idle, for example after a programmatic page jump. During a drag
            // or settle, onPageScrolled already supplies the position and offset.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mPosition = position;
                mOffset = 0;
                invalidate();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            invalidate();
        }
    };

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFF33B5E5);
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mListener);
        }
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(mListener);
        // Starts at the current item with zero offset, so a non-fading line is in place before any
        // scroll happens.
        mPosition = viewPager.getCurrentItem();
        mOffset = 0;
        invalidate();
    }

    public void setFades(boolean fades) {
        mFades = fades;
        invalidate();
    }

    public void setSelectedColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        // Nothing is drawn with no pages, or when fading is on and the pager is idle.
        if (count == 0 || (mFades && mScrollState == ViewPager.SCROLL_STATE_IDLE)) {
            return;
        }
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        // Example: width 300, no padding, 3 pages gives pageWidth 100. Position 1 with offset 0.25
        // puts the line from 125 to 225.
        float left = getPaddingLeft() + pageWidth * (mPosition + mOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), mPaint);
    }
}
