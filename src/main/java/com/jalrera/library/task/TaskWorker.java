/*
 * Does a task's work on the manager's executor thread and returns its result.
 */
package com.jalrera.library.task;

import android.support.annotation.Nullable;

public interface TaskWorker<P, R> {
    TaskResult<R> work(@Nullable TaskProgressDeliver progressDeliver, P param);
}
