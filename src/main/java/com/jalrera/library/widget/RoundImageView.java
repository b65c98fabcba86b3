package com.jalrera.library.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ImageView whose picture is drawn as a circle (or a pill when the view is not square).
 */
public class RoundImageView extends RoundRectImageView {

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getCornerRadius(int width, int height) {
        return Math.min(width, height) / 2f;
    }
}
