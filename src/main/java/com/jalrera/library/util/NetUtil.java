/*
 * Answers connectivity questions from the active network reported by the ConnectivityManager,
 * treating a missing manager or no active network as offline.
 */
package com.jalrera.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetUtil {
    private NetUtil() {
    }

    private static NetworkInfo getActiveInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean enable(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "WIFI", the mobile network's subtype (e.g. "LTE"), or "NONE" when offline. */
    public static String getNetType(Context context) {
        NetworkInfo info = getActiveInfo(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        String subtype = info.getSubtypeName();
        // Falls back to the type name when the mobile subtype is null or empty.
        return subtype == null || subtype.isEmpty() ? info.getTypeName() : subtype;
    }
}
