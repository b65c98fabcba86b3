package com.jalrera.jiejie.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.Phone;
import com.jalrera.jiejie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeiXinDownloadActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void downloadsTheClientOnceAndShowsProgress() {
        Application app = RuntimeEnvironment.getApplication();
        api.server.throttleApks(true);
        Activity activity = Robolectric.buildActivity(WeiXinDownloadActivity.class).setup().get();
        api.server.allowApkBytes(100);
        Phone.waitFor("the progress", () -> ApiRule.texts(activity.findViewById(R.id.current_total)).startsWith("100B/"));
        assertTrue(((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress() > 40);
        // coming back to the page shows the same download
        Robolectric.buildActivity(WeiXinDownloadActivity.class).setup();
        assertEquals(1, new JieJieDownloadManager(app).queryDownloadListNow(null, null).size());
        Activity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        Phone.waitFor("the list", () -> ApiRule.texts(list.getWindow().getDecorView()).contains("微信（趣游）"));
        assertEquals(R.drawable.ic_weixin, shadowOf(((ImageView) list.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        api.server.throttleApks(false);
        Phone.waitFor("the end", activity::isFinishing);
        // the file has no .apk name: the server's type makes it an APK
        Phone.waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }
}
