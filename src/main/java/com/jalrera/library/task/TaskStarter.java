/*
 * Submits each task to a shared or given TaskManager and routes its progress and final callbacks
 * through deliver, which drops them once the task's tag is stopped. start runs onStart, shows any
 * dialog and calls onPreExecute on the calling thread, then submits the worker. The final delivery
 * removes the tag from mTags, marks it stopped and dismisses the dialog before onPostExecute.
 * mTags holds tracked tags so stopTask and stopAllTasks can cancel them. The HTTP variants wrap
 * their arguments in HttpTaskData.
 */
package com.jalrera.library.task;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.jalrera.library.HttpLoadLayout;
import com.jalrera.library.RootApplication;
import com.jalrera.library.task.http.HttpCallBack;
import com.jalrera.library.task.http.HttpFileCallBack;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.task.http.HttpTaskData;
import com.jalrera.library.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts tasks on a TaskManager and delivers their callbacks on the callback handler's thread
 * (the main thread by default), or on the worker thread for a manager made so.
 */
public class TaskStarter {
    /**
     * Created once, on first need, for starters given no manager, so all of them share one cached
     * thread pool.
     */
    private static TaskManager sDefaultManager;

    private final Context mContext;
    private final TaskManager mManager;
    private final Handler mHandler;
    /**
     * Tags of running tracked tasks; a tag leaves on stop or on final delivery, whichever comes
     * first. Guarded by its own monitor because the caller and the callback thread both change it.
     */
    private final List<TaskGroupTag> mTags = new ArrayList<>();

    public TaskStarter(@Nullable Context context) {
        this(context, null, null);
    }

    public TaskStarter(@Nullable Context context, @Nullable TaskManager manager, @Nullable Handler callbackHandler) {
        mContext = context;
        mManager = manager != null ? manager : defaultManager();
        // Posting to the main looper by default lets callbacks reach UI code even when the starter
        // is built off the main thread.
        mHandler = callbackHandler != null ? callbackHandler : new Handler(Looper.getMainLooper());
    }

    private static synchronized TaskManager defaultManager() {
        if (sDefaultManager == null) {
            sDefaultManager = new TaskManager(false);
        }
        return sDefaultManager;
    }

    private Context getContext() {
        // Without a context this uses the Application, which is null before
        // RootApplication.onCreate.
        return mContext != null ? mContext : RootApplication.getInstance();
    }

    public <P, R> TaskGroupTag startTask(TaskData<P, R> data) {
        return start(data, null, true);
    }

    public <T> TaskGroupTag startTask(String url, HttpParams params, HttpCallBack<T> callBack) {
        return startTask(url, params, callBack, null);
    }

    /** Previews the cached answer of the same request first; loadLayout shows the load state. */
    public <T> TaskGroupTag startTask(final String url, final HttpParams params, final HttpCallBack<T> callBack,
                                      @Nullable final HttpLoadLayout loadLayout) {
        if (loadLayout != null) {
            // Retry sends the same request with the same layout, which installs a fresh retry
            // action each time.
            loadLayout.setRetryAction(new Runnable() {
                @Override
                public void run() {
                    startTask(url, params, callBack, loadLayout);
                }
            });
        }
        return start(new HttpTaskData(getContext(), url, params, callBack, true, loadLayout, null), null, true);
    }

    public <T> TaskGroupTag startTaskWithDialog(String url, HttpParams params, HttpCallBack<T> callBack) {
        return startTaskWithDialog(url, params, callBack, null);
    }

    public <T> TaskGroupTag startTaskWithDialog(String url, HttpParams params, HttpCallBack<T> callBack,
                                                @Nullable String dialogMessage) {
        ProgressDialog dialog = null;
        // A dialog is made only for an Activity that is not finishing; otherwise the task still
        // runs, just without one.
        Activity activity = mContext == null ? null : Utility.getActivity(mContext);
        if (activity != null && !activity.isFinishing()) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(dialogMessage != null ? dialogMessage : "请稍候…");
            dialog.setCancelable(false);
        }
        return start(new HttpTaskData(getContext(), url, params, callBack, false, null, null), dialog, true);
    }

    /** Not tied to this starter: stopTask/stopAllTasks leave it running. */
    public void startAutoCommitTask(String url, HttpParams params) {
        startAutoCommitTask(url, params, null);
    }

    public <T> void startAutoCommitTask(String url, HttpParams params, @Nullable HttpCallBack<T> callBack) {
        // tracked is false and the tag is not returned, so no stop call of this starter reaches
        // this task.
        start(new HttpTaskData(getContext(), url, params, callBack, false, null, null), null, false);
    }

    /** Fetches url into dest, unless dest already exists, and reports success(dest, info). */
    public void startFileTask(String url, HttpParams params, File dest, HttpFileCallBack callBack) {
        start(new HttpTaskData(getContext(), url, params, callBack, false, null, dest), null, true);
    }

    /** A null tag stops every task of this starter. */
    public void stopTask(@Nullable TaskGroupTag tag) {
        if (tag == null) {
            stopAllTasks();
            return;
        }
        // The tag is stopped even if it is not in mTags, in which case the remove finds nothing.
        tag.stop();
        synchronized (mTags) {
            mTags.remove(tag);
        }
    }

    public void stopAllTasks() {
        List<TaskGroupTag> tags;
        synchronized (mTags) {
            // Copied under the monitor and stopped outside it, so cancelling futures and
            // dismissing dialogs happens without holding mTags.
            tags = new ArrayList<>(mTags);
            mTags.clear();
        }
        for (TaskGroupTag tag : tags) {
            tag.stop();
        }
    }

    private <P, R> TaskGroupTag start(final TaskData<P, R> data, @Nullable Dialog dialog, boolean tracked) {
        final TaskGroupTag tag = new TaskGroupTag();
        tag.mDialog = dialog;
        if (tracked) {
            synchronized (mTags) {
                mTags.add(tag);
            }
        }
        // These steps finish on the caller's thread before submit, so onPreExecute always comes
        // before any progress or result.
        data.onStart();
        final TaskCallBack<R> callBack = data.callBack;
        if (dialog != null) {
            dialog.show();
        }
        if (callBack != null) {
            callBack.onPreExecute();
        }
        final TaskProgressDeliver deliver = new TaskProgressDeliver() {
            @Override
            public void deliverProgress(final Object... values) {
                deliver(tag, new Runnable() {
                    @Override
                    public void run() {
                        if (callBack != null) {
                            callBack.onProgressUpdate(values);
                        }
                    }
                });
            }
        };
        tag.mFuture = mManager.submit(new Runnable() {
            @Override
            public void run() {
                TaskResult<R> result;
                try {
                    // The delay sleeps on the worker thread; a stop during it interrupts the sleep
                    // through Future.cancel(true).
                    if (data.delay > 0) {
                        Thread.sleep(data.delay);
                    }
                    // Checked after the delay, so a task stopped while waiting never calls its
                    // worker.
                    if (tag.mStopped) {
                        return;
                    }
                    result = data.worker.work(deliver, data.param);
                } catch (InterruptedException e) {
                    // An interrupted sleep ends the task with no onPostExecute.
                    return;
                } catch (RuntimeException e) {
                    // A worker's RuntimeException becomes the result's exception; an Error is not
                    // caught and ends up in the Future.
                    result = new TaskResult<>(null, null, e);
                }
                // A null TaskResult from the worker becomes one with every field null.
                final TaskResult<R> r = result != null ? result : new TaskResult<R>(null);
                deliver(tag, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mTags) {
                            mTags.remove(tag);
                        }
                        // Marked stopped here, so deliver drops anything sent for this tag after
                        // the result.
                        tag.mStopped = true;
                        Dialog shown = tag.mDialog;
                        if (shown != null && shown.isShowing()) {
                            try {
                                shown.dismiss();
                            } catch (RuntimeException ignored) {
                                // the activity's window is already gone
                            }
                        }
                        if (callBack != null) {
                            callBack.onPostExecute(r.result, r.extra, r.exception);
                        }
                    }
                });
            }
        });
        return tag;
    }

    private void deliver(final TaskGroupTag tag, final Runnable runnable) {
        if (tag.mStopped) {
            return;
        }
        // With a worker-thread manager the runnable runs at once on the calling thread, after only
        // the stop check.
        if (mManager.mCallBackInWorkerThread) {
            runnable.run();
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again on the handler thread, because the tag can be stopped between
                // posting and running.
                if (!tag.mStopped) {
                    runnable.run();
                }
            }
        });
    }
}
