/*
 * Opens SettingActivity, clicks the list row holding the check-update label and waits for
 * CheckUpdateDialogFragment to show version 2.0.0 from the test server. The dialog's update button
 * must then download the app, and the download's end must start an activity whose data ends in
 * self.apk.
 */
package com.jalrera.jiejie.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.Phone;
import com.jalrera.jiejie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateDialogFragmentTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void updateButtonDownloadsTheAppAndItsEndOpensTheInstaller() {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // The label's own view may not be clickable, so the walk climbs to the view whose parent
        // is the RecyclerView, the row itself, and clicks that.
        activity.getWindow().getDecorView().findViewsWithText(found, "检查更新", View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The one-slot array keeps the fragment found inside the lambda; the wait also needs its
        // view, since the fragment can be found before its view is created.
        Fragment[] dialog = new Fragment[1];
        ApiRule.idleUntil("the update dialog", () -> (dialog[0] = activity.getSupportFragmentManager()
                .findFragmentByTag(CheckUpdateDialogFragment.class.getName())) != null && dialog[0].getView() != null);
        assertEquals("2.0.0", ApiRule.texts(dialog[0].getView().findViewById(R.id.check_update_version)).trim());

        dialog[0].getView().findViewById(R.id.two_image_out).performClick();
        Phone.waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("self.apk", shadowOf(app).getNextStartedActivity().getData().getLastPathSegment());
    }
}
