package com.jalrera.library.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs workers on an executor. With callBackInWorkerThread the callbacks of its tasks run on the
 * worker thread itself instead of the starter's handler; meant for starters without UI whose
 * callbacks may block (audio playback, statistics upload).
 */
public class TaskManager {
    private final ExecutorService mExecutor;
    final boolean mCallBackInWorkerThread;

    public TaskManager(boolean callBackInWorkerThread) {
        this(Executors.newCachedThreadPool(), callBackInWorkerThread);
    }

    public TaskManager(ExecutorService executor, boolean callBackInWorkerThread) {
        mExecutor = executor;
        mCallBackInWorkerThread = callBackInWorkerThread;
    }

    Future<?> submit(Runnable runnable) {
        return mExecutor.submit(runnable);
    }
}
