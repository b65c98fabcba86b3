/*
 * Robolectric tests of how the app reacts to package changes and finished downloads. A finished
 * game APK starts the system installer, and installing that package removes the download row and
 * its file. A finished download of any other file starts nothing. Each install or uninstall
 * reaches the server's package list for this device. Phone installs and removes packages through
 * the shadow package manager and idles the main looper after each broadcast, so the receivers have
 * run before the next assertion.
 */
package com.jalrera.jiejie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.jalrera.downloads.DownloadManager;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.download.DownloadListActivity;
import com.jalrera.library.util.PhoneInfoUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** PackageChangeReceiver and receiver.ApkInstallAndUninstallReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PackageChangeReceiverTest {
    /**
     * The package whose APK the first test downloads; any package name works as long as the server
     * can serve an APK under it.
     */
    private static final String PKG = "com.example.fishing.jalrera";

    @Rule
    public ApiRule api = new ApiRule();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void finishedApkOpensTheInstallerAndTheInstallRemovesIt() throws Exception {
        // Installing version 1 before the download makes the later install at version 2 an update,
        // so Phone broadcasts ACTION_PACKAGE_REPLACED instead of ACTION_PACKAGE_ADDED.
        Phone.install(PKG, 1);
        GameData game = new GameData();
        game.GamePackageName = PKG;
        game.ApkUrl = "https://api.gamebox.example/apk/" + PKG + ".apk";
        JieJieDownloadManager manager = new JieJieDownloadManager(mApp);
        game.download(mApp, manager);
        // The peek leaves the intent queued so the next line can take it. Phone.waitFor also moves
        // the clock on one second every tenth round, for the screens' once-a-second polling.
        Phone.waitFor("the installer", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(mApp).getNextStartedActivity().getType());

        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is expected to be this download's; sending its content
        // intent should open the download list.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        Phone.waitFor("the download list", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        assertEquals(DownloadListActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // The path is read before the update install, because that install is expected to remove
        // the row that holds it.
        File apk = new File(manager.queryDownloadListNow(null, null).get(0).path);
        // The install idles the main looper after its broadcast, so the row and the file are
        // already gone when the next two lines check, with no waiting.
        Phone.install(PKG, 2);
        assertTrue(manager.queryDownloadListNow(null, null).isEmpty());
        assertFalse(apk.exists());
        Phone.uninstall(PKG);
        assertFalse(JieJieApplication.app().isAppInstalled(PKG));
    }

    @Test
    public void finishedOtherFileIsNotInstalled() {
        long id = new DownloadManager(mApp).enqueue(new DownloadManager.Request(Uri.parse("https://api.gamebox.example/img/icon-104.png"))
                .setDestinationInExternalFilesDir(mApp, Environment.DIRECTORY_DOWNLOADS, "icon"));
        // The wait named "the finished download" polls until the only row reaches status 8; only
        // then is the completion broadcast sent by hand.
        Phone.waitFor("the finished download", () -> new JieJieDownloadManager(mApp).queryDownloadListNow(null, null).get(0).status == 8);
        // The broadcast carries the id that enqueue returned. Idling lets the receiver run, and
        // the PNG address must not lead to the installer.
        mApp.sendBroadcast(new Intent("com.jalrera.intent.action.DOWNLOAD_COMPLETE").putExtra("extra_download_id", id));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void packageChangesReachTheServer() {
        // The server keeps its package list per device id, so both waits read the list for this
        // device.
        String device = PhoneInfoUtil.getDeviceId(mApp);
        Phone.install("com.example.farm", 1);
        ApiRule.idleUntil("the added package", () -> api.server.installed(device).contains("com.example.farm"));
        Phone.uninstall("com.example.farm");
        ApiRule.idleUntil("the removed package", () -> !api.server.installed(device).contains("com.example.farm"));
    }
}
