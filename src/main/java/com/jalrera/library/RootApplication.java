/*
 * Keeps the Application in a static field once it is created, so getInstance returns null until
 * onCreate runs.
 */
package com.jalrera.library;

import android.app.Application;

public class RootApplication extends Application {
    private static RootApplication sInstance;

    public static RootApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
