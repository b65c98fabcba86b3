package com.jalrera.library.task;

import android.app.Dialog;

import java.util.concurrent.Future;

/**
 * Handle of a started task; TaskStarter.stopTask(tag) stops it and drops its pending callbacks.
 */
public class TaskGroupTag {
    volatile boolean mStopped;
    Future<?> mFuture;
    Dialog mDialog;

    void stop() {
        mStopped = true;
        if (mFuture != null) {
            mFuture.cancel(true);
        }
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (RuntimeException ignored) {
                // the window may already be gone with its activity
            }
        }
    }
}
