/*
 * Covers the first-run scan: MainActivity starts ScanActivity, which lists the installed games
 * that have protected versions in a grid, all ticked at first. The first test unticks one,
 * downloads the rest after confirming the mobile-data dialog, checks the download queue, the move
 * to GuideActivity and that the scan is not offered again. The second checks that cancel closes
 * the screen, and that with the server stopped the failure view and skip button show and skip
 * closes it.
 */
package com.jalrera.jiejie.main;

import static com.jalrera.jiejie.main.MainActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalrera.downloads.DownloadManager;
import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.GuideActivity;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.GameData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void firstRunScansTheGamesAndDownloadsTheChosenOnes() {
        // Two installed originals are the two games the result text counts.
        MainActivityTest.install("com.example.fishing");
        MainActivityTest.install("com.example.puzzle");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts the scan on its own; the started intent is then reused to build the
        // scan screen.
        ApiRule.idleUntil("the scan screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next(main, ScanActivity.class)).setup().get();
        View root = scan.findViewById(R.id.scan_result);
        ApiRule.idleUntil("the scan", () -> ApiRule.texts(root).contains("发现2款游戏有受保护的版本"));
        GridView grid = scan.findViewById(R.id.gridView);
        assertEquals(R.drawable.ic_choose, checkIcon(grid, 0));
        assertEquals(R.drawable.ic_choose, checkIcon(grid, 1));

        // a tap leaves a game out; the rest are downloaded (after the mobile data question), then the guide
        shadowOf(grid).performItemClick(0);
        assertEquals(R.drawable.ic_no_choose, checkIcon(grid, 0));
        scan.findViewById(R.id.btn_download).performClick();
        // The positive button answers the mobile-data question; idling lets the queueing finish
        // before the database is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> queued = new ArrayList<>();
        // Each queued download's extra_id column is collected and compared with the games' package
        // names.
        try (Cursor cursor = new DownloadManager(scan).query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                queued.add(cursor.getString(cursor.getColumnIndex("extra_id")));
            }
        }
        // Exactly one download is queued, for the game left ticked.
        assertEquals(Collections.singletonList(((GameData) grid.getItemAtPosition(1)).GamePackageName), queued);
        assertTrue(scan.isFinishing());
        next(scan, GuideActivity.class);
        // once per install
        assertFalse(ScanActivity.showIfNeed(scan));
    }

    @Test
    public void cancelAndTheFailedScansSkipLeave() {
        // Built without an intent, as opening it directly.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ApiRule.idleUntil("the scan", () -> scan.findViewById(R.id.scan_result).getVisibility() == View.VISIBLE);
        scan.findViewById(R.id.btn_cancel).performClick();
        assertTrue(scan.isFinishing());

        // With the server stopped, the scan request fails and the failure views show instead of
        // the result.
        api.server.stop();
        ScanActivity failed = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ApiRule.idleUntil("the failure", () -> failed.findViewById(R.id.btn_skip).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.scan_failed).getVisibility());
        failed.findViewById(R.id.btn_skip).performClick();
        assertTrue(failed.isFinishing());
    }

    /**
     * Returns the resource id the check icon of the grid item at position was created from; idling
     * first lets pending layout and redraws run, so the icon reflects the last tap.
     */
    private static int checkIcon(GridView grid, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ImageView check = grid.getChildAt(position).findViewById(R.id.iv_check);
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }
}
