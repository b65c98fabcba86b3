/*
 * Rounds the drawn picture by painting it into an offscreen layer, then erasing every pixel
 * outside a rounded rectangle. getCornerRadius is the hook subclasses override to change the fixed
 * 4 dp radius. It receives the current size, so the radius can depend on it.
 */
package com.jalrera.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An ImageView whose picture is drawn with rounded corners (4dp).
 */
public class RoundRectImageView extends ImageView {
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final RectF mRect = new RectF();

    public RoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // DST_OUT erases the destination wherever this paint draws, leaving untouched only what
        // lies outside the painted mask.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    protected float getCornerRadius(int width, int height) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        mRect.set(0, 0, width, height);
        // The separate layer confines the erase to this view's own pixels, not what lies beneath
        // it. The flag-taking overload serves versions before Lollipop.
        int save = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? canvas.saveLayer(mRect, null)
                : canvas.saveLayer(mRect, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // Clears everything outside the rounded rectangle.
        float radius = getCornerRadius(width, height);
        mMaskPath.reset();
        mMaskPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        // The inverse fill makes the path cover everything outside the rounded rectangle, which is
        // the area that gets erased.
        mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(mMaskPath, mMaskPaint);
        // Restoring composites the masked layer back onto the view's canvas.
        canvas.restoreToCount(save);
    }
}
