package com.jalrera.jiejie.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.Phone;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadListActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void listShowsPausesResumesInstallsAndDeletes() {
        api.server.throttleApks(true);
        GameData game = new GameData();
        game.GameId = "105";
        game.GameTitle = "跑酷小子";
        game.GamePackageName = "com.example.runner.jalrera";
        game.ApkUrl = "https://api.gamebox.example/apk/com.example.runner.jalrera.apk";
        Activity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        game.download(activity, new JieJieDownloadManager(activity));

        Phone.waitFor("the started download", () -> ApiRule.texts(root).contains("0B/215B"));
        api.server.allowApkBytes(100);
        // the speed is what arrived since the last look, a second ago
        Phone.waitFor("the first bytes", () -> ApiRule.texts(root).startsWith("跑酷小子\n100B/s\n100B/215B\n"));
        root.findViewById(R.id.pause).performClick();
        Phone.waitFor("the pause", () -> ApiRule.texts(root).contains("已暂停"));
        root.findViewById(R.id.pause).performClick();
        api.server.throttleApks(false);
        Phone.waitFor("the whole file", () -> ApiRule.texts(root).startsWith("跑酷小子\n下载完成\n"));
        File apk = new File(new JieJieDownloadManager(activity).queryDownloadListNow(null, null).get(0).path);
        assertEquals(215, apk.length());

        root.findViewById(R.id.detail).performClick();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith(apk.getName()));

        root.findViewById(R.id.delete).performClick();
        Phone.waitFor("the empty list", () -> root.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        assertFalse(apk.exists());
        root.findViewById(R.id.tv_find_more).performClick();
        assertEquals(MainActivity.Tab.find.name(), shadowOf(activity).getNextStartedActivity().getStringExtra("tab"));
    }
}
