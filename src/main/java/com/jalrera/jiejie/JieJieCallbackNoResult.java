/*
 * Gives a JieJieCallback for calls that return no data, with empty cache and success handlers, so
 * callers override only what they need while failures still show a toast.
 */
package com.jalrera.jiejie;

import android.support.annotation.Nullable;

import com.jalrera.library.json.JsonVoid;

public class JieJieCallbackNoResult extends JieJieCallback<JsonVoid> {
    @Override
    public void previewCache(JsonVoid resultData) {
    }

    @Override
    public void success(JsonVoid resultData, @Nullable String info) {
    }
}
