/*
 * No-op TaskCallBack, so a subclass overrides only the callbacks it needs.
 */
package com.jalrera.library.task;

public class TaskCallBackImpl<R> implements TaskCallBack<R> {
    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Object... values) {
    }

    @Override
    public void onPostExecute(R result, Object extra, Throwable exception) {
    }
}
