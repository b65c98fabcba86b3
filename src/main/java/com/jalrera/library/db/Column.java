package com.jalrera.library.db;

import android.support.annotation.NonNull;

/**
 * A table column, implemented by an enum whose class declares the static String TABLE (and
 * optionally the static int VERSION in which the table appeared, default 1).
 */
public interface Column {
    @NonNull
    ColumnDesc getDesc();

    String name();
}
