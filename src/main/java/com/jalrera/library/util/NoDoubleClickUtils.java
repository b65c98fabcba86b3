package com.jalrera.library.util;

public final class NoDoubleClickUtils {
    private static final long INTERVAL = 500;
    private static long sLastClickTime;

    private NoDoubleClickUtils() {
    }

    /** True when the previous click was less than 500 ms ago. */
    public static synchronized boolean isDoubleClick() {
        long now = System.currentTimeMillis();
        if (now - sLastClickTime < INTERVAL && now >= sLastClickTime) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }
}
