/*
 * Callback for requests whose answer has no data. Every method is empty, and the JsonVoid type
 * argument is what getResultType reads.
 */
package com.jalrera.library.task.http;

import android.support.annotation.Nullable;

import com.jalrera.library.json.JsonVoid;

public class HttpCallBackNoResult extends HttpCallBack<JsonVoid> {
    @Override
    public void previewCache(JsonVoid resultData) {
    }

    @Override
    public void success(JsonVoid resultData, @Nullable String info) {
    }

    @Override
    public void failed(@Nullable JsonVoid resultData, int httpStatus, int code, @Nullable String info,
                       @Nullable Throwable e) {
    }
}
