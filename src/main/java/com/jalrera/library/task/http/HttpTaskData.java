/*
 * Runs one HTTP request as a task. The Worker either downloads into a file, or requests and parses
 * a JSON answer, first delivering a previously stored answer as progress when caching is on. The
 * Adapter turns progress and result into HttpCallBack and HttpLoadLayout calls. A request's cache
 * file is named from its URL and the parameters' cache key, and is written only after a successful
 * answer.
 */
package com.jalrera.library.task.http;

import android.content.Context;
import android.support.annotation.Nullable;

import com.jalrera.library.HttpLoadLayout;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.TaskCallBack;
import com.jalrera.library.task.TaskData;
import com.jalrera.library.task.TaskProgressDeliver;
import com.jalrera.library.task.TaskResult;
import com.jalrera.library.task.TaskWorker;
import com.jalrera.library.util.Md5Util;
import com.jalrera.library.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An HTTP request as a task: with useCache the last successful answer of the same request is
 * delivered to previewCache first; with a file the answer's body is saved into it.
 */
public class HttpTaskData extends TaskData<HttpParams, Object> {
    private final Context mContext;
    private final String mUrl;
    private final boolean mUseCache;

    public <T> HttpTaskData(Context context, String url, HttpParams params, @Nullable HttpCallBack<T> callBack,
                            boolean useCache, @Nullable HttpLoadLayout loadLayout, @Nullable File file) {
        mContext = context;
        mUrl = url;
        // A download's data is the file itself, so caching is turned off whenever a file is given.
        mUseCache = useCache && file == null;
        param = params;
        // The worker is built even without a callback and then parses into JsonVoid; a null
        // callback also leaves the task callback null, so no Adapter runs.
        worker = new Worker(callBack, file);
        this.callBack = callBack == null ? null : new Adapter<>(callBack, loadLayout);
    }

    @Override
    protected void onStart() {
        param.refresh();
    }

    /**
     * The file name is the MD5 hex of mUrl + "?" + cache key (for cache key "a=1&null", the URL
     * followed by "?a=1&null"), placed in the "http" folder of the app's cache directory; the same
     * URL, values and JSON body share one file.
     */
    private File getCacheFile(HttpParams params) {
        File dir = new File(mContext.getCacheDir(), "http");
        return new File(dir, Md5Util.MD5Encode(mUrl + "?" + params.getCacheKey()));
    }

    private class Worker implements TaskWorker<HttpParams, Object> {
        private final HttpCallBack<?> mCallBack;
        private final File mFile;

        Worker(HttpCallBack<?> callBack, File file) {
            mCallBack = callBack;
            mFile = file;
        }

        @Override
        public TaskResult<Object> work(@Nullable TaskProgressDeliver progressDeliver, HttpParams params) {
            // A file bypasses the JSON path entirely; the callback's result type is not used.
            if (mFile != null) {
                return new TaskResult<Object>(HttpUtil.download(mUrl, params, mFile));
            }
            java.lang.reflect.Type type = mCallBack == null ? JsonVoid.class : mCallBack.getResultType();
            String listKey = mCallBack == null ? null : mCallBack.getResultListKey();
            File cacheFile = mUseCache && mContext != null ? getCacheFile(params) : null;
            // The preview needs a deliverer to reach the callback; a missing, unreadable or
            // unparsable cache file only skips the preview, and the network request still runs.
            if (cacheFile != null && cacheFile.isFile() && progressDeliver != null) {
                try {
                    HttpUtil.Answer cached = HttpUtil.parse(Utility.fileToString(cacheFile), type, listKey);
                    progressDeliver.deliverProgress(cached.data);
                } catch (IOException | RuntimeException e) {
                    // an unreadable cache only means no preview
                }
            }
            HttpUtil.Answer answer = HttpUtil.request(mUrl, params, type, listKey);
            // Only answers that pass isSuccess are stored, as raw body text, so a failed request
            // keeps the last good preview; mkdirs creates the "http" folder on first use.
            if (cacheFile != null && answer.isSuccess()) {
                cacheFile.getParentFile().mkdirs();
                try {
                    Utility.stringToStream(answer.body, new FileOutputStream(cacheFile));
                } catch (IOException e) {
                    // nothing to preview next time
                }
            }
            // Failures travel inside the Answer rather than as an exception, so onPostExecute
            // tells them apart with isSuccess.
            return new TaskResult<Object>(answer);
        }
    }

    private static class Adapter<T> implements TaskCallBack<Object> {
        private final HttpCallBack<T> mCallBack;
        private final HttpLoadLayout mLoadLayout;
        /**
         * Set once cached data was shown, so a later failed request does not replace that content
         * with the layout's failure state.
         */
        private boolean mPreviewed;

        Adapter(HttpCallBack<T> callBack, HttpLoadLayout loadLayout) {
            mCallBack = callBack;
            mLoadLayout = loadLayout;
        }

        @Override
        public void onPreExecute() {
            if (mLoadLayout != null) {
                mLoadLayout.onLoadStart();
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onProgressUpdate(Object... values) {
            mPreviewed = true;
            if (mLoadLayout != null) {
                mLoadLayout.onLoadSuccess();
            }
            // values[0] was parsed with the callback's own result type, which is what makes the
            // unchecked cast to T match.
            mCallBack.previewCache((T) values[0]);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(Object result, Object extra, Throwable exception) {
            // A result that is not an Answer, such as a null one when the task ended with an
            // exception, becomes an error answer with status 0 and the exception's text.
            HttpUtil.Answer answer = result instanceof HttpUtil.Answer ? (HttpUtil.Answer) result
                    : HttpUtil.Answer.error(0, String.valueOf(exception), exception);
            if (answer.isSuccess()) {
                if (mLoadLayout != null) {
                    mLoadLayout.onLoadSuccess();
                }
                mCallBack.success((T) answer.data, answer.info);
            } else {
                if (mLoadLayout != null && !mPreviewed) {
                    mLoadLayout.onLoadFailed(answer.info);
                }
                // failed is called even after a preview; for answers built by Answer.error the
                // data is null.
                mCallBack.failed((T) answer.data, answer.status, answer.code, answer.info, answer.exception);
            }
        }
    }
}
