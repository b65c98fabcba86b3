package com.jalrera.library.util;

import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public final class ViewUtil {
    private ViewUtil() {
    }

    /**
     * Keeps the existing children and appends views inflated from childLayout, or removes the
     * last ones, until parent has count children.
     */
    public static void resizeChildrenCount(ViewGroup parent, int count, @LayoutRes int childLayout) {
        int current = parent.getChildCount();
        if (current > count) {
            parent.removeViews(count, current - count);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        for (int i = current; i < count; i++) {
            parent.addView(inflater.inflate(childLayout, parent, false));
        }
    }
}
