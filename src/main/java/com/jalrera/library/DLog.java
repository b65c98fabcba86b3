package com.jalrera.library;

import android.util.Log;

public final class DLog {
    private static final String TAG = "DLog";

    private DLog() {
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
