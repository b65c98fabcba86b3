/*
 * Draws one dot per page of an attached ViewPager and redraws as pages change. setViewPager moves
 * a page-change listener and a data-set observer from the previous pager and adapter to the new
 * ones. The listener only repaints when a page is selected, while the observer also re-measures,
 * because the number of dots sets the width. onMeasure and onDraw both read the count from the
 * pager's adapter at call time. With no pager or adapter, the view measures as padding plus one
 * dot's height and draws nothing.
 */
package com.jalrera.library.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager, centred; the current page's dot is filled white.
 */
public class CirclePageIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 3 dp, fixed at construction; the gap between dots equals one diameter.
     */
    private final float mRadius;
    private final float mGap;
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    private final ViewPager.SimpleOnPageChangeListener mListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        mGap = mRadius * 2;
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mListener);
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mViewPager = viewPager;
        // The observer is registered on the adapter the pager holds at this moment, whereas
        // getCount asks the pager afresh on every call.
        mAdapter = viewPager.getAdapter();
        viewPager.addOnPageChangeListener(mListener);
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Example: radius 3 px and gap 6 px with 4 pages gives 4*6 + 3*6 = 42 px plus horizontal
        // padding. The max keeps a zero count from producing a negative gap.
        int width = (int) Math.ceil(count * mRadius * 2 + Math.max(0, count - 1) * mGap) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(mRadius * 2) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact or at-most spec from the parent override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        // mViewPager is non-null here, because a non-zero count requires a pager.
        int current = mViewPager.getCurrentItem();
        float rowWidth = count * mRadius * 2 + (count - 1) * mGap;
        // First dot's centre: left padding, plus half the space the row leaves free, plus one
        // radius. Example: width 100, no padding, row 42 gives 29 + 3 = 32.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == current ? Color.WHITE : 0x80FFFFFF);
            canvas.drawCircle(x, y, mRadius, mPaint);
            // Each step moves by one diameter plus one gap.
            x += mRadius * 2 + mGap;
        }
    }
}
