/*
 * Hooks a task reports to: before start, progress, and final result.
 */
package com.jalrera.library.task;

public interface TaskCallBack<R> {
    void onPreExecute();

    void onProgressUpdate(Object... values);

    void onPostExecute(R result, Object extra, Throwable exception);
}
