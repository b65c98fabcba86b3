/*
 * Wraps a download manager instance so screens can start, pause, resume and remove downloads and
 * read the download table as DownloadItem lists. Reads go through queryDownloadListNow, which
 * walks a cursor and copies each row. queryDownloadList runs that read on a TaskStarter task and
 * hands the list to the callback. startPollingQuery repeats the read on a Handler every second
 * until stopPollingQuery is called. RUNNABLE_TOKEN and mQueryTaskTag track the polling runnable
 * and the running query task, so a new poll or query first cancels the previous one.
 */
package com.jalrera.jiejie;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.jalrera.downloads.DownloadManager;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.library.task.TaskData;
import com.jalrera.library.task.TaskGroupTag;
import com.jalrera.library.task.TaskProgressDeliver;
import com.jalrera.library.task.TaskResult;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.TaskWorker;

import java.util.ArrayList;
import java.util.List;

public class JieJieDownloadManager {
    /**
     * Token posted with each polling runnable, so removeCallbacksAndMessages clears only this
     * class's callbacks and leaves other work on a shared Handler alone.
     */
    private static final Object RUNNABLE_TOKEN = new Object();

    private Context mContext;
    private DownloadManager mDownloadManager;

    /**
     * Query with no filters set here, reused by every background read started from this instance.
     */
    private DownloadManager.Query mQuery;

    /**
     * Tag of the last query task started, kept so the next query or a stop can ask the TaskStarter
     * to stop it; null until the first query.
     */
    private TaskGroupTag mQueryTaskTag;

    public JieJieDownloadManager(Context context) {
        mContext = context.getApplicationContext();

        mDownloadManager = new DownloadManager(context);

        mQuery = new DownloadManager.Query();
    }

    public void startPollingQuery(final Handler handler, final TaskStarter taskStarter,
                                  final JieJieDownloadCallback callBack) {
        // Clears any loop from an earlier call first; otherwise two self-rescheduling runnables
        // would each poll every second.
        handler.removeCallbacksAndMessages(RUNNABLE_TOKEN);
        queryDownloadList(taskStarter, callBack);

        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                queryDownloadList(taskStarter, callBack);

                // Reposts itself with the same token one second after each run, e.g. at t, t+1000
                // and t+2000 ms of uptime, until the token is removed.
                handler.postAtTime(this, RUNNABLE_TOKEN, SystemClock.uptimeMillis() + 1000);
            }
        }, RUNNABLE_TOKEN, SystemClock.uptimeMillis() + 1000);
    }

    public void stopPollingQuery(Handler handler, TaskStarter taskStarter) {
        handler.removeCallbacksAndMessages(RUNNABLE_TOKEN);

        if (mQueryTaskTag != null) {
            taskStarter.stopTask(mQueryTaskTag);
        }
    }

    public void queryDownloadList(TaskStarter taskStarter, JieJieDownloadCallback callBack) {
        // Stops the previous query before starting another, so a read slower than the one-second
        // poll is replaced rather than stacked.
        if (mQueryTaskTag != null) {
            taskStarter.stopTask(mQueryTaskTag);
        }

        TaskData<Object[], List<DownloadItem>> taskData = new TaskData<>();

        // The manager and query travel in an Object[] and are cast back by index in work(), so
        // slot 0 must stay the manager and slot 1 the query.
        taskData.param = new Object[]{mDownloadManager, mQuery};
        taskData.worker = new TaskWorker<Object[], List<DownloadItem>>() {
            @Override
            public TaskResult<List<DownloadItem>> work(@Nullable TaskProgressDeliver progressDeliver, Object[] params) {
                DownloadManager downloadManager = (DownloadManager) params[0];
                DownloadManager.Query query = (DownloadManager.Query) params[1];

                List<DownloadItem> downloadItems = queryDownloadListNow(downloadManager, query);

                return new TaskResult<>(downloadItems);
            }
        };
        taskData.callBack = callBack;

        mQueryTaskTag = taskStarter.startTask(taskData);
    }

    public List<DownloadItem> queryDownloadListNow(@Nullable DownloadManager downloadManager,
                                                   @Nullable DownloadManager.Query query) {
        // Null arguments fall back to a new manager built from the application context and to an
        // empty query.
        if (downloadManager == null) {
            downloadManager = new DownloadManager(mContext);
        }

        if (query == null) {
            query = new DownloadManager.Query();
        }

        Cursor cursor = downloadManager.query(query);

        ArrayList<DownloadItem> items = new ArrayList<>();

        // A null or empty cursor yields an empty list, never null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    DownloadItem downloadItem = new DownloadItem();
                    downloadItem.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    downloadItem.url = cursor.getString(cursor.getColumnIndex("uri"));
                    // The extra_id column is stored as the package name, and PackageChangeReceiver
                    // matches installed packages against the same column.
                    downloadItem.packageName = cursor.getString(cursor.getColumnIndex("extra_id"));
                    downloadItem.path = cursor.getString(cursor.getColumnIndex("local_filename"));
                    downloadItem.icon = cursor.getString(cursor.getColumnIndex("icon"));

                    downloadItem.title = cursor.getString(cursor.getColumnIndex("title"));
                    downloadItem.current = cursor.getInt(cursor.getColumnIndex("bytes_so_far"));
                    downloadItem.total = cursor.getInt(cursor.getColumnIndex("total_size"));
                    downloadItem.status = cursor.getInt(cursor.getColumnIndex("status"));

                    items.add(downloadItem);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return items;
    }

    public long startDownload(DownloadManager.Request request) {
        return mDownloadManager.enqueue(request);
    }

    public int resumeDownload(long... ids) {
        return mDownloadManager.resumeDownload(ids);
    }

    public int pauseDownload(long... ids) {
        return mDownloadManager.pauseDownload(ids);
    }

    public int stopDownload(long... ids) {
        return mDownloadManager.remove(ids);
    }
}
