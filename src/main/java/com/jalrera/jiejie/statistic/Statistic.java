/*
 * Records lifecycle and interaction events as JSON records appended to a private log file, and
 * starts an upload once the file grows too large. The lifecycle hooks and custom callers all go
 * through add, which joins the event with network, device, user and build data. The append and the
 * size check lock on LOCK, and so does StatisticUploadTask's read-and-truncate of the same file,
 * so an append cannot overlap a truncation.
 */
package com.jalrera.jiejie.statistic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.user.UserManager;
import com.jalrera.library.json.JsonUtil;
import com.jalrera.library.util.ManifestMetaDataUtil;
import com.jalrera.library.util.NetUtil;
import com.jalrera.library.util.PhoneInfoUtil;
import com.jalrera.library.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Statistic {

    private static final int KEY_LENGTH = 8;

    private static final int RAND = 50;

    /**
     * Held for each append, each size check and the uploader's read-and-truncate of the log file.
     */
    static final Object LOCK = new Object();

    /**
     * 204800 bytes; once the file is larger than this, add forces an upload.
     */
    public static final long LOG_MAX_SIZE = 200 * 1024; // 200KB

    /**
     * Written after every record so the uploader can split the file back into records; it contains
     * no regex metacharacters, so String.split matches it literally.
     */
    public static final String LOG_SPLIT = "\n<---------->\n";

    public static final String LOG_FILE_NAME = "Track.event";

    private static final HashMap<String, String> BASEMAP = new HashMap<String, String>();

    private Statistic() {

    }

    /**
     * Logs only whether persistentState exists, not its contents; every lifecycle hook passes an
     * empty view name.
     */
    public static void onCreate(Object object, Intent intent, Bundle savedInstanceState, Bundle persistentState) {
        add(object.getClass().getName(), "", "onCreate",
                Arrays.asList("intent = " + getIntentDesc(intent), "arg = " + savedInstanceState,
                        "saveState is " + (persistentState != null ? "not null" : "null")));
    }

    public static void onStart(Object object) {
        add(object.getClass().getName(), "", "onStart");
    }

    public static void onReStart(Object object) {
        add(object.getClass().getName(), "", "onReStart");
    }

    public static void onResume(Object object) {
        add(object.getClass().getName(), "", "onResume");
    }

    public static void onPause(Object object) {
        add(object.getClass().getName(), "", "onPause");
    }

    public static void onStop(Object object) {
        add(object.getClass().getName(), "", "onStop");
    }

    public static void onDestroy(Object object) {
        add(object.getClass().getName(), "", "onDestroy");
    }

    public static void onNewIntent(Object object, Intent newIntent) {
        add(object.getClass().getName(), "", "onNewIntent", Collections.singletonList("intent = " + getIntentDesc(newIntent)));
    }

    public static void onActivityForResult(Object object, int requestCode, int resultCode, Intent data) {
        add(object.getClass().getName(), "", "onActivityForResult", Arrays.asList("requestCode = " + requestCode, "resultCode = " + resultCode, "data = " + getIntentDesc(data)));
    }

    /**
     * A null intent yields "null", and extras are appended only when they exist and are non-empty.
     */
    private static String getIntentDesc(Intent intent) {
        String desc = "" + intent;
        if (intent != null && intent.getExtras() != null && !intent.getExtras().isEmpty()) {
            desc += ", extras = " + intent.getExtras();
        }
        return desc;
    }

    public static void add(String pageName, String viewName, String actionName) {
        add(pageName, viewName, actionName, null);
    }

    /**
     * Keys a to l hold, in order, a timestamp, page, view, action, network type, device id, login
     * user id, a channel meta-data value, version code, version name, device model and OS release;
     * extraInfo, when given, goes under ext as a bracketed list.
     */
    public static void add(String pageName, String viewName, String actionName, List<String> extraInfo) {
        Context context = JieJieApplication.app();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("a", String.valueOf(System.currentTimeMillis()));
        map.put("b", pageName);
        map.put("c", viewName);
        map.put("d", actionName);
        map.put("e", NetUtil.getNetType(context));
        map.put("f", PhoneInfoUtil.getDeviceId(context));
        map.put("g", UserManager.getLoginUserId());
        map.put("h", ManifestMetaDataUtil.getString(context, "UMENG_CHANNEL"));
        map.put("i", String.valueOf(ManifestMetaDataUtil.getVersionCode(context)));
        map.put("j", ManifestMetaDataUtil.getVersionName(context));
        map.put("k", Build.MODEL);
        map.put("l", Build.VERSION.RELEASE);
        if (extraInfo != null) {
            map.put("ext", Arrays.toString(extraInfo.toArray()));
        }
        OutputStream outputStream = null;
        try {
            String record = JsonUtil.genericObjectToJsonString(map, new TypeToken<Map<String, String>>() {
            }.getType());
            // Appending inside the lock keeps whole records from interleaving with each other or
            // with the uploader's truncation.
            synchronized (LOCK) {
                outputStream = context.openFileOutput(LOG_FILE_NAME, Context.MODE_APPEND);
                Utility.stringToStream(record + LOG_SPLIT, outputStream);
            }
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, this record is dropped and nothing is thrown to the
            // caller.
            e.printStackTrace();
        } finally {
            Utility.close(outputStream);
        }
        // The size is checked after the stream is closed: for example, a 204801-byte file starts a
        // StatisticUploadTask that skips the daily wait but still needs Wi-Fi.
        File file = new File(context.getFilesDir(), LOG_FILE_NAME);
        synchronized (LOCK) {
            if (file.length() > LOG_MAX_SIZE) {
                StatisticUploadTask task = new StatisticUploadTask(true);
                task.start();
            }
        }
    }
}
