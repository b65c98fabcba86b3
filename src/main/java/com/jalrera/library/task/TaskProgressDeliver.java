package com.jalrera.library.task;

/**
 * Hands values from a running worker to its callback's onProgressUpdate.
 */
public interface TaskProgressDeliver {
    void deliverProgress(Object... values);
}
