/*
 * Tests the download state that GameData keeps, both on a live search result row and on its own.
 * The first test drives one game from its download button through the mobile-data confirmation and
 * a throttled, paused and resumed download. It then follows the game through the installer, the
 * package install and the open button. The second test feeds copyDownloadItemList one download row
 * or none and checks the status and progress that GameData derives. Once the package is installed,
 * the status comes from the installed version even when a row exists, while the progress still
 * follows the row.
 */
package com.jalrera.jiejie.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void gameRowDownloadsInstallsAndOpens() throws Exception {
        // APK bytes are held back so the download can be caught part way; allowApkBytes later lets
        // a first portion through.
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
        // The pattern accepts only two-digit percentages from 10% to 99%, so the wait ends when
        // part, but not all, of the APK has arrived.
        Phone.waitFor("part of the APK", () -> downloading.getText().toString().matches("[1-9]\\d%"));
        assertEquals(1201, api.server.downloadTimes("101"));
        // Tapping the progress text toggles the download: first to paused (已暂停), then back to
        // running.
        downloading.performClick();
        Phone.waitFor("the pause", () -> downloading.getText().equals("已暂停"));
        downloading.performClick();
        api.server.throttleApks(false);
        // The download button coming back marks the finished file, now that the throttle is
        // lifted.
        Phone.waitFor("the whole APK", () -> root.findViewById(R.id.download).getVisibility() == View.VISIBLE);

        List<DownloadItem> rows = new JieJieDownloadManager(activity).queryDownloadListNow(null, null);
        // The finished file must be a readable zip whose META-INF/PACKAGE.txt names the game's
        // package on its first line.
        try (ZipFile apk = new ZipFile(rows.get(0).path)) {
            assertEquals("package=com.example.puzzle.jalrera", new Scanner(apk.getInputStream(apk.getEntry("META-INF/PACKAGE.txt"))).nextLine());
        }
        root.findViewById(R.id.download).performClick();
        // On a finished file, the download button starts the package installer for that file
        // instead of downloading again.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith(new File(rows.get(0).path).getName()));

        // Installing the package while the row is on screen is expected to delete the APK and
        // switch the row to its open button.
        Phone.install("com.example.puzzle.jalrera", 3);
        Phone.waitFor("the open button", () -> root.findViewById(R.id.open).getVisibility() == View.VISIBLE);
        assertFalse(new File(rows.get(0).path).exists());
        root.findViewById(R.id.open).performClick();
        assertEquals("com.example.puzzle.jalrera", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void statusComesFromTheDownloadRowElseFromTheInstalledVersion() {
        GameData game = new GameData();
        game.GamePackageName = "com.example.farm.jalrera";
        // The offered version is 12; installing version 10 and then version 12 below gives an
        // older and then an equal installed version.
        game.VersionCode = 12;
        DownloadItem row = new DownloadItem();
        row.packageName = game.GamePackageName;
        // With 512 of 2048 bytes, every case with a row reports progress 25; with no row the
        // progress is 0.
        row.current = 512;
        row.total = 2048;
        assertEquals("-1 0", statusAndProgress(game, null, 0));
        assertEquals("2 25", statusAndProgress(game, row, 2));
        assertEquals("8 25", statusAndProgress(game, row, 8));
        Phone.install(game.GamePackageName, 10);
        // Installed version 10 turns the status to -3 even though the row says 8, while the
        // progress still comes from the row.
        assertEquals("-3 25", statusAndProgress(game, row, 8));
        assertEquals("-3 0", statusAndProgress(game, null, 0));
        Phone.install(game.GamePackageName, 12);
        assertEquals("-2 0", statusAndProgress(game, null, 0));
    }

    /**
     * Sets the row's status, then hands GameData a one-element list or null. Returning "status
     * progress" keeps each case to one string comparison.
     */
    private static String statusAndProgress(GameData game, DownloadItem row, int status) {
        if (row != null) {
            row.status = status;
        }
        game.copyDownloadItemList(row == null ? null : Collections.singletonList(row));
        return game.status + " " + game.getProgress();
    }
}
