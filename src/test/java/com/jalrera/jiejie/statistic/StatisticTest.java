/*
 * Checks that the app writes activity and fragment lifecycle events and explicit records to the
 * statistic log file, and when that log goes to the fake server that ApiRule runs. Before each
 * test, the setup waits for the app start's upload task to store PREF_UPLOAD_TIME. Each test then
 * uses network() to fake the active connection and the time of the last upload, and runs
 * StatisticUploadTask itself. The log file, read by log(), is compared with what the server
 * received, both reduced by events() to "page action" strings. The default SharedPreferences and
 * the log file in the app's files directory are shared between the app code and these helpers.
 */
package com.jalrera.jiejie.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatisticTest {
    /**
     * Must match the preference key the upload task reads and writes: the setup waits for it and
     * network() overwrites it.
     */
    private static final String PREF_UPLOAD_TIME = "PREF_UPLOAD_TIME";
    /**
     * One day in milliseconds; the tests put the last upload just over a day ago (DAY + 1000 ms)
     * or just under it (DAY - 60000 ms).
     */
    private static final long DAY = 86400000L;

    @Rule
    public ApiRule api = new ApiRule();

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

    /**
     * Waiting here means the start's task has already written its time, so it cannot overwrite the
     * value a test stores later through network().
     */
    @Before
    public void startsDailyUpload() {
        // the application start runs the daily upload task; its first run only notes the time
        ApiRule.idleUntil("the start's upload task", () -> mPrefs.contains(PREF_UPLOAD_TIME));
    }

    /**
     * Fakes a connected active network of the given ConnectivityManager type and stores
     * lastUpload; commit() writes at once, so a task run on the next line already sees the value.
     */
    private void network(int type, long lastUpload) {
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        mPrefs.edit().putLong(PREF_UPLOAD_TIME, lastUpload).commit();
    }

    private String log() throws Exception {
        File file = new File(mApp.getFilesDir(), Statistic.LOG_FILE_NAME);
        // Returns "" when no file exists, so a log that the upload removed and a log it emptied
        // both compare equal to "".
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Each record as "page action", the page's simple name. */
    private static List<String> events(List<String> records) {
        // Each record is a JSON object; key "b" holds the page name and "d" the action. For
        // example, b "com.jalrera.jiejie.main.MainActivity" with d "onCreate" gives "MainActivity
        // onCreate", and a name with no dot, such as "Page", is kept whole because lastIndexOf
        // gives -1 and the substring starts at 0.
        List<String> out = new ArrayList<>();
        for (String record : records) {
            Map<?, ?> map = new Gson().fromJson(record, Map.class);
            String page = (String) map.get("b");
            out.add(page.substring(page.lastIndexOf('.') + 1) + " " + map.get("d"));
        }
        return out;
    }

    @Test
    public void lifecycleEventsGoUpOnceADayOnWifi() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // setup() takes the activity through create, start and resume, and each event is a record
        // separated by Statistic.LOG_SPLIT; containsAll is used because other records may be
        // logged as well.
        List<String> logged = events(Arrays.asList(log().split(Statistic.LOG_SPLIT)));
        assertTrue(logged.toString(), logged.containsAll(Arrays.asList("MainActivity onCreate", "MainActivity onStart",
                "MainActivity onResume", "MainFragment onCreate", "MainFragment onResume", "FindGameFragment onResume")));

        // On Wi-Fi with the last upload over a day ago, run() takes the whole log at once, so the
        // file is already empty when it returns while the sending finishes later, hence the wait
        // on the server.
        network(ConnectivityManager.TYPE_WIFI, System.currentTimeMillis() - DAY - 1000);
        new StatisticUploadTask().run();
        assertEquals("", log());
        ApiRule.idleUntil("the upload", () -> api.server.uploadedLogs().size() == logged.size());
        // The server gets exactly the records that were logged, in the same order.
        assertEquals(logged, events(api.server.uploadedLogs()));
    }

    @Test
    public void uploadWaitsForADayOrAFullLogAndForWifi() throws Exception {
        Statistic.add("Page", "button", "tap");
        String one = log();
        // One minute short of a day on Wi-Fi, the task keeps the log untouched.
        network(ConnectivityManager.TYPE_WIFI, System.currentTimeMillis() - DAY + 60000);
        new StatisticUploadTask().run();
        assertEquals(one, log());

        long dayAgo = System.currentTimeMillis() - DAY - 1000;
        // On a mobile network neither task sends anything, not even the one built with true, and a
        // run that sends nothing leaves the stored upload time as it was.
        network(ConnectivityManager.TYPE_MOBILE, dayAgo);
        new StatisticUploadTask().run();
        new StatisticUploadTask(true).run();
        assertEquals(one, log());
        assertEquals(dayAgo, mPrefs.getLong(PREF_UPLOAD_TIME, 0));

        // on Wi-Fi, the record that takes the log past its limit sends it at once
        network(ConnectivityManager.TYPE_WIFI, System.currentTimeMillis());
        // The upload time is now "now", so only the size can cause this upload; one record holding
        // LOG_MAX_SIZE characters is enough, and it goes up together with the earlier "Page tap".
        char[] big = new char[(int) Statistic.LOG_MAX_SIZE];
        Arrays.fill(big, 'x');
        Statistic.add("Page", "", "big", Collections.singletonList(new String(big)));
        ApiRule.idleUntil("the upload", () -> api.server.uploadedLogs().size() == 2);
        assertEquals(Arrays.asList("Page tap", "Page big"), events(api.server.uploadedLogs()));
    }
}
