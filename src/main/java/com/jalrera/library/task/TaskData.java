package com.jalrera.library.task;

public class TaskData<P, R> {
    public P param;
    public TaskWorker<P, R> worker;
    public TaskCallBack<R> callBack;
    /** Milliseconds to wait before the worker runs. */
    public long delay;

    /** Called by TaskStarter on the starting thread just before the task is queued. */
    protected void onStart() {
    }
}
