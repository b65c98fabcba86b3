package com.jalrera.jiejie.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.Phone;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.SplashActivity;
import com.jalrera.jiejie.main.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppDownloadActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void firstStartDownloadsTheGameUntilLeftForTheMainScreen() {
        api.server.throttleApks(true);
        Activity page = Robolectric.buildActivity(AppDownloadActivity.class, splash()).setup().get();
        api.server.allowApkBytes(100);
        Phone.waitFor("the bytes", () -> ApiRule.texts(page.getWindow().getDecorView()).contains("100B/216B"));
        assertEquals("正在为您下载钓鱼达人", ApiRule.texts(page.findViewById(R.id.name)).trim());
        assertEquals(801, api.server.downloadTimes("104"));

        page.findViewById(R.id.background_download).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void installedGameSkipsThePage() {
        Phone.install("com.example.fishing.jalrera", 2);
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
        assertEquals("钓鱼达人已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    /** The page that the splash screen opens. */
    private static Intent splash() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }
}
