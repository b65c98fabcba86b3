/*
 * Immutable outcome a worker returns; its three fields are passed unchanged to onPostExecute.
 */
package com.jalrera.library.task;

public class TaskResult<R> {
    public final R result;
    public final Object extra;
    public final Throwable exception;

    public TaskResult(R result) {
        this(result, null, null);
    }

    public TaskResult(R result, Object extra, Throwable exception) {
        this.result = result;
        this.extra = extra;
        this.exception = exception;
    }
}
