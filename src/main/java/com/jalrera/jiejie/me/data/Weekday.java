/*
 * Seven weekdays, Monday first, each tied to a string resource ID for its display label; ordinal()
 * runs from 0 for mon to 6 for sun.
 */
package com.jalrera.jiejie.me.data;

import android.support.annotation.StringRes;

import com.jalrera.jiejie.R;

public enum Weekday {
    mon(R.string.mon),
    tue(R.string.tue),
    wed(R.string.wed),
    thu(R.string.thu),
    fri(R.string.fri),
    sat(R.string.sat),
    sun(R.string.sun);
    @StringRes
    public final int label;

    Weekday(@StringRes int label) {
        this.label = label;
    }
}
