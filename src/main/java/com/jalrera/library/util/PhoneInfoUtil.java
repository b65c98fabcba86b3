/*
 * Gathers device details: an installation id kept in PfUtil, hardware and telephony identifiers,
 * the user agent and the display metrics. The identifier getters return "" rather than null when a
 * value is missing; getMacAddress and getImei also return "" when reading throws a runtime
 * exception.
 */
package com.jalrera.library.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.UUID;

public final class PhoneInfoUtil {
    private static final String PREF_DEVICE_ID = "PhoneInfoUtil.deviceId";

    private PhoneInfoUtil() {
    }

    /** An id made once for this installation (from ANDROID_ID, else random) and kept. */
    public static synchronized String getDeviceId(Context context) {
        PfUtil pf = PfUtil.getInstance();
        String id = pf.getString(PREF_DEVICE_ID, null);
        if (id == null) {
            String androidId = getAndroidId(context);
            // An empty ANDROID_ID falls back to a random UUID; otherwise the package name is
            // appended, so the same ANDROID_ID yields a different id for each package; either text
            // is hashed to 32 hex characters.
            id = Md5Util.MD5Encode(androidId.isEmpty() ? UUID.randomUUID().toString() : androidId + context.getPackageName());
            pf.putString(PREF_DEVICE_ID, id);
        }
        return id;
    }

    @SuppressLint("HardwareIds")
    public static String getMacAddress(Context context) {
        try {
            // Uses the application context for the Wifi service; a missing manager, connection
            // info or address all give "".
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager == null ? null : manager.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            return mac == null ? "" : mac;
        } catch (RuntimeException e) {
            // Runtime failures such as a SecurityException also give "".
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null setting becomes "", which getDeviceId treats as having no ANDROID_ID.
        return id == null ? "" : id;
    }

    public static String getUserAgent() {
        // Reads the http.agent system property, "" when unset.
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }

    /** "" without the phone permission or telephony. */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager == null ? null : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The SIM operator's name, or "". */
    public static String getOperateName(Context context) {
        // Unlike getImei, this does not catch runtime exceptions.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = manager == null ? null : manager.getSimOperatorName();
        return name == null ? "" : name;
    }

    public static DisplayMetrics getScreenPix(Context context) {
        // Returns the resources' DisplayMetrics object, with width, height and density together.
        return context.getResources().getDisplayMetrics();
    }

    public static int getDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
