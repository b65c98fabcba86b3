/*
 * Callback of file downloads with T fixed to File. Cache preview and failure do nothing unless
 * overridden, so only success must be written.
 */
package com.jalrera.library.task.http;

import android.support.annotation.Nullable;

import java.io.File;

public abstract class HttpFileCallBack extends HttpCallBack<File> {
    @Override
    public void previewCache(File resultData) {
    }

    @Override
    public void failed(@Nullable File resultData, int httpStatus, int code, @Nullable String info,
                       @Nullable Throwable e) {
    }
}
