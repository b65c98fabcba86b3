/*
 * Collection checks that treat null as an empty collection: isEmpty true, size 0 and contains
 * false.
 */
package com.jalrera.library.util;

import android.support.annotation.Nullable;

import java.util.Collection;

public final class CollectionUtil {
    private CollectionUtil() {
    }

    public static boolean isEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static int size(@Nullable Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static boolean contains(@Nullable Collection<?> collection, Object o) {
        return collection != null && collection.contains(o);
    }
}
