/*
 * Background thread that sends the collected event log at most once a day, or earlier when forced.
 * run decides from a stored timestamp and the network state whether to upload, and uploadTracks
 * empties the log under Statistic.LOCK and passes its records to an HTTP task.
 */
package com.jalrera.jiejie.statistic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.library.json.JsonUtil;
import com.jalrera.library.task.TaskManager;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpCallBackNoResult;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.NetUtil;
import com.jalrera.library.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class StatisticUploadTask extends Thread {

    private static final String API_URL = "https://log.tracker.example/app_log";

    private static final String PREF_UPLOAD_TIME = "PREF_UPLOAD_TIME";

    private static final long UPLOAD_INTERVAL = 24 * 3600 * 1000L;

    private static final TaskManager MANAGER = new TaskManager(Executors.newSingleThreadExecutor(), true);
    private static final TaskStarter STARTER = new TaskStarter(null, MANAGER, null);

    /**
     * When true, the 24-hour wait is skipped and ANR traces are logged before uploading; Wi-Fi is
     * still required.
     */
    private boolean mIgnoreUploadInterval;

    public StatisticUploadTask() {
        this(false);
    }

    public StatisticUploadTask(boolean ignoreUploadInterval) {
        super("UploadHDTrackTask");
        this.mIgnoreUploadInterval = ignoreUploadInterval;
    }

    @Override
    public void run() {
        Context context = JieJieApplication.app();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Storing 0 lets a forced run reach the upload branch on a fresh install, instead of only
        // recording the first-run time.
        if (mIgnoreUploadInterval && !prefs.contains(PREF_UPLOAD_TIME)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(PREF_UPLOAD_TIME, 0);
            editor.apply();
        }

        if (prefs.contains(PREF_UPLOAD_TIME)) {
            long lastTime = prefs.getLong(PREF_UPLOAD_TIME, 0);
            long nowTime = System.currentTimeMillis();
            // Example: a stored 0 and a current time of 90000000 ms pass the 86400000 ms check;
            // with no network nothing happens and the stored time stays as it was.
            if (NetUtil.enable(context) && (mIgnoreUploadInterval || nowTime - lastTime >= UPLOAD_INTERVAL)) {
                if (NetUtil.isWifi(context)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The time is stored before uploading, so the next regular upload waits a full
                    // day even if this one fails.
                    editor.putLong(PREF_UPLOAD_TIME, nowTime);
                    editor.apply();
                    if (mIgnoreUploadInterval) {
                        // This is logged through Statistic.add before uploadTracks reads the file,
                        // so the ANR record is sent in this same batch.
                        trackANRInfo();
                    }
                    uploadTracks();
                    return;
                }
            }
        } else {
            // A first run with no stored time only starts the clock, so the first regular upload
            // comes a day later.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(PREF_UPLOAD_TIME, System.currentTimeMillis());
            editor.apply();
            return;
        }
    }

    private void trackANRInfo() {
        try {
            String traces = Utility.fileToString(new File("data/anr/traces.txt"));
            // Keeps at most the first 102400 characters; any error is swallowed so the upload
            // still goes ahead.
            List<String> extraInfo = Collections.singletonList(traces.substring(0, Math.min(100 * 1024, traces.length())));
            Statistic.add("", "", "ANR", extraInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void uploadTracks() {
        Context context = JieJieApplication.app();
        try {
            String[] logs;
            synchronized (Statistic.LOCK) {
                String content = Utility.streamToString(context.openFileInput(Statistic.LOG_FILE_NAME));
                // split drops trailing empty strings, so the separator after the last record adds
                // no entry, though an empty file still yields one empty string.
                logs = content.split(Statistic.LOG_SPLIT);
                // Reopening in private mode and writing nothing truncates the file inside the
                // lock, so later appends start a new batch.
                OutputStream outputStream = context.openFileOutput(Statistic.LOG_FILE_NAME, Context.MODE_PRIVATE);
                Utility.stringToStream("", outputStream);
            }
            HttpParams params = new HttpParams();
            // The body is a JSON array of strings, each string being one record's JSON object.
            params.setBodyJson(JsonUtil.genericObjectToJsonString(logs, String[].class));
            STARTER.startTask(API_URL, params, new HttpCallBackNoResult());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
