/*
 * Robolectric tests of the download screens, each started from the activity under test and read
 * through ApiRule.texts. They cover the download list (speed, pause, resume, install, delete and
 * its empty state) and the update list, whose finished update opens the installer and whose
 * install offers to remove the older package. They also cover the guided first-start download
 * opened from the splash screen, and the WeiXin client download page. APK bytes are throttled and
 * released in portions so that progress can be read mid-download. Phone.waitFor moves the clock on
 * a second every tenth round, so the screens' once-a-second polls run.
 */
package com.jalrera.jiejie.download;

import static com.jalrera.jiejie.ApiRule.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.Phone;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.SplashActivity;
import com.jalrera.jiejie.UninstalledDialogFragment;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivitiesTest {
    @Rule
    public ApiRule api = new ApiRule();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void downloadListShowsPausesResumesInstallsAndDeletes() throws Exception {
        api.server.throttleApks(true);
        Activity activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        GameData game = new GameData();
        game.GameTitle = "跑酷小子";
        game.GamePackageName = "com.example.runner.jalrera";
        game.ApkUrl = "https://api.gamebox.example/apk/com.example.runner.jalrera.apk";
        // The download starts through GameData after the list is already open, so the list has to
        // pick up the new row by itself.
        game.download(activity, new JieJieDownloadManager(activity));

        // "0B/215B" shows the row with its total size known before any byte is released.
        Phone.waitFor("the started download", () -> texts(root).contains("0B/215B"));
        api.server.allowApkBytes(100);
        // the speed is what arrived since the last look, a second ago
        Phone.waitFor("the first bytes", () -> texts(root).startsWith("跑酷小子\n100B/s\n100B/215B\n"));
        root.findViewById(R.id.pause).performClick();
        Phone.waitFor("the pause", () -> texts(root).contains("已暂停"));
        Thread.sleep(2000); // resumed later: the file is still made of one APK's bytes
        root.findViewById(R.id.pause).performClick();
        api.server.throttleApks(false);
        // 下载完成 (download complete) takes the place of the speed line once all 215 bytes are in.
        Phone.waitFor("the whole file", () -> texts(root).startsWith("跑酷小子\n下载完成\n"));
        File apk = new File(new JieJieDownloadManager(activity).queryDownloadListNow(null, null).get(0).path);
        // Fetches the same APK straight from the server and compares it byte for byte, so pause
        // and resume must neither lose nor repeat bytes.
        try (InputStream served = new URL(api.server.baseUrl() + "apk/com.example.runner.jalrera.apk").openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }

        // The detail button on a finished row starts the package installer for that file.
        root.findViewById(R.id.detail).performClick();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith(apk.getName()));
        // Deleting the only row must remove the file and show the empty view.
        root.findViewById(R.id.delete).performClick();
        Phone.waitFor("the empty list", () -> root.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        assertFalse(apk.exists());
        root.findViewById(R.id.tv_find_more).performClick();
        // The find-more link opens the main screen on its find tab.
        assertEquals(MainActivity.Tab.find.name(), shadowOf(activity).getNextStartedActivity().getStringExtra("tab"));
    }

    @Test
    public void updateDownloadsAndTheInstallOffersToRemoveTheOriginal() {
        // With Wi-Fi as the active network, the update starts without the mobile-data
        // confirmation.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // com.example.farm is the package the later offer asks to uninstall;
        // com.example.farm.jalrera at version 10 is the installed version that the update
        // replaces.
        Phone.install("com.example.farm", 1);
        Phone.install("com.example.farm.jalrera", 10);
        FragmentActivity activity = Robolectric.buildActivity(UpdateListActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        ApiRule.idleUntil("the update", () -> texts(root).contains("农场小镇"));
        assertTrue(texts(root).contains("跑酷小子"));

        // on Wi-Fi the update starts at once, and its end opens the installer
        root.findViewById(R.id.download).performClick();
        // The peek leaves the installer intent queued for the next line to take.
        Phone.waitFor("the installer", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        assertTrue(shadowOf(mApp).getNextStartedActivity().getData().getPath().endsWith(".apk"));
        // Installing version 12 completes the update; the dialog fragment that follows must start
        // ACTION_DELETE for com.example.farm.
        Phone.install("com.example.farm.jalrera", 12);
        Phone.waitFor("the offer", () -> offer(activity) != null);
        offer(activity).getView().findViewById(R.id.tv_download).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.farm", uninstall.getDataString());
    }

    @Test
    public void firstStartDownloadsTheGuidedGameUntilLeftForTheMainScreen() {
        api.server.throttleApks(true);
        // The page is built from the intent the splash screen started, so it gets the same extras
        // as on a real first start.
        Activity page = Robolectric.buildActivity(AppDownloadActivity.class, splash()).setup().get();
        api.server.allowApkBytes(100);
        // 100 released bytes out of the guided game's 216-byte file.
        Phone.waitFor("the bytes", () -> texts(page.getWindow().getDecorView()).contains("100B/216B"));
        assertEquals("正在为您下载钓鱼达人\n", texts(page.findViewById(R.id.name)));
        // the icon is the download_icon asset's picture
        assertEquals(64, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth());
        assertEquals(801, api.server.downloadTimes("104"));

        page.findViewById(R.id.background_download).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // A second splash, after the page was left, must lead straight to the main screen.
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void installedGuidedGameSkipsThePage() {
        Phone.install("com.example.fishing.jalrera", 2);
        // With the guided game installed, the splash skips the page and shows a toast saying the
        // game is already the latest version.
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
        assertEquals("钓鱼达人已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weiXinClientDownloadsOnceAndShowsProgress() {
        api.server.throttleApks(true);
        Activity activity = Robolectric.buildActivity(WeiXinDownloadActivity.class).setup().get();
        api.server.allowApkBytes(100);
        Phone.waitFor("the progress", () -> texts(activity.findViewById(R.id.current_total)).startsWith("100B/"));
        // Once 100 bytes are in, the bar is past 40, so it follows the byte count.
        assertTrue(((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress() > 40);
        // coming back to the page shows the same download
        Robolectric.buildActivity(WeiXinDownloadActivity.class).setup();
        // Opening the page a second time must not add a second row.
        assertEquals(1, new JieJieDownloadManager(mApp).queryDownloadListNow(null, null).size());
        Activity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        Phone.waitFor("the list", () -> texts(list.getWindow().getDecorView()).contains("微信（趣游）"));
        // The list row's icon is the ic_weixin drawable resource.
        assertEquals(R.drawable.ic_weixin, shadowOf(((ImageView) list.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        api.server.throttleApks(false);
        // The page finishes itself when the download ends.
        Phone.waitFor("the end", activity::isFinishing);
        // the file has no .apk name: the server's type makes it an APK
        Phone.waitFor("the installer", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(mApp).getNextStartedActivity().getType());
    }

    /**
     * Returns the uninstall-offer fragment only once its view exists, or null, so waitFor can poll
     * until the dialog is actually shown.
     */
    private static Fragment offer(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UninstalledDialogFragment && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    /** What the splash screen opens. */
    private Intent splash() {
        // Grants storage permission before the splash starts, then idles three seconds so the
        // splash's delayed start fires. The started intent is returned without being opened.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }
}
