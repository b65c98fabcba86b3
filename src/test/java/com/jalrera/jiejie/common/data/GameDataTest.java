package com.jalrera.jiejie.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.Phone;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.search.SearchResultActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void gameRowDownloadsInstallsAndOpens() throws Exception {
        api.server.throttleApks(true);
        Activity activity = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent().putExtra(SearchResultActivity.KEYWORD, "拼图")).setup().get();
        View root = activity.getWindow().getDecorView();
        ApiRule.idleUntil("the search result", () -> ApiRule.texts(root).contains("快乐拼图"));
        TextView downloading = root.findViewById(R.id.downloading);

        root.findViewById(R.id.download).performClick();
        // on mobile data the download waits for the user's yes
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        api.server.allowApkBytes(100);
        Phone.waitFor("part of the APK", () -> downloading.getText().toString().matches("[1-9]\\d%"));
        assertEquals(1201, api.server.downloadTimes("101"));
        downloading.performClick();
        Phone.waitFor("the pause", () -> downloading.getText().equals("已暂停"));
        downloading.performClick();
        api.server.throttleApks(false);
        Phone.waitFor("the whole APK", () -> root.findViewById(R.id.download).getVisibility() == View.VISIBLE);

        List<DownloadItem> rows = new JieJieDownloadManager(activity).queryDownloadListNow(null, null);
        try (ZipFile apk = new ZipFile(rows.get(0).path)) {
            assertTrue(new Scanner(apk.getInputStream(apk.getEntry("META-INF/PACKAGE.txt"))).nextLine()
                    .equals("package=com.example.puzzle.jalrera"));
        }
        // the finished download opened the installer, and so does the row's button
        assertInstaller(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        root.findViewById(R.id.download).performClick();
        assertInstaller(shadowOf(activity).getNextStartedActivity());

        Phone.install("com.example.puzzle.jalrera", 3);
        Phone.waitFor("the open button", () -> root.findViewById(R.id.open).getVisibility() == View.VISIBLE);
        assertTrue(!new File(rows.get(0).path).exists());
        root.findViewById(R.id.open).performClick();
        assertEquals("com.example.puzzle.jalrera", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    private static void assertInstaller(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue(intent.getData().toString().endsWith(".apk"));
    }
}
