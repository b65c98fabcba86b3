/*
 * Declares the custom permission names as string constants, grouped in a nested permission class.
 */
package com.jalrera.jiejie;

public final class Manifest {
    /**
     * The lowercase nested class name mirrors the Android Manifest.permission layout, so
     * references read as Manifest.permission.NAME.
     */
    public static final class permission {
        public static final String ACCESS_ALL_DOWNLOADS="com.jalrera.permission.ACCESS_ALL_DOWNLOADS";
        public static final String ACCESS_DOWNLOAD_MANAGER="com.jalrera.permission.ACCESS_DOWNLOAD_MANAGER";
        public static final String ACCESS_DOWNLOAD_MANAGER_ADVANCED="com.jalrera.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
        public static final String DOWNLOAD_CACHE_NON_PURGEABLE="com.jalrera.permission.DOWNLOAD_CACHE_NON_PURGEABLE";
        public static final String DOWNLOAD_WITHOUT_NOTIFICATION="com.jalrera.permission.DOWNLOAD_WITHOUT_NOTIFICATION";
        public static final String SEND_DOWNLOAD_COMPLETED_INTENTS="com.jalrera.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
    }
}
