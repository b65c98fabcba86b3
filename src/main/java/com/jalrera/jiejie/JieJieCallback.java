package com.jalrera.jiejie;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalrera.library.task.http.HttpCallBack;

/**
 * The app's HTTP callback: a failure shows the server's info, or a network error text when the
 * server sent none.
 */
public abstract class JieJieCallback<T> extends HttpCallBack<T> {
    private static final String NETWORK_ERROR = "网络连接失败，请稍后重试";

    @Override
    public void failed(@Nullable T resultData, int httpStatus, int code, @Nullable String info,
                       @Nullable Throwable e) {
        Context context = JieJieApplication.app();
        Toast.makeText(context, TextUtils.isEmpty(info) ? NETWORK_ERROR : info, Toast.LENGTH_SHORT).show();
    }
}
