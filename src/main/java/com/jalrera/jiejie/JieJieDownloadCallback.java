package com.jalrera.jiejie;

import android.support.annotation.NonNull;

import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.library.task.TaskCallBackImpl;

import java.util.List;

/**
 * Receives each download query of JieJieDownloadManager on the main thread. A query that failed
 * brings no list and is not passed on.
 */
public abstract class JieJieDownloadCallback extends TaskCallBackImpl<List<DownloadItem>> {
    @Override
    public void onPostExecute(List<DownloadItem> result, Object extra, Throwable exception) {
        if (result != null) {
            handleDownloadList(result);
        }
    }

    public abstract void handleDownloadList(@NonNull List<DownloadItem> downloadList);
}
