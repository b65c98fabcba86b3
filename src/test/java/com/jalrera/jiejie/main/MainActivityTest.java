package com.jalrera.jiejie.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void tabsSwitchRefreshAndBackTwiceExits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        ApiRule.idleUntil("the home tab", () -> ApiRule.texts(root).contains("推荐今日时段"));
        ViewGroup tabs = main.findViewById(R.id.tab_host);
        ViewPager pager = main.findViewById(R.id.view_pager);

        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isActivated());
        assertFalse(tabs.getChildAt(0).isActivated());

        tabs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        // a game installed meanwhile: tapping the shown tab reloads it with the installed packages
        install("com.example.fishing");
        tabs.getChildAt(0).performClick();
        ApiRule.idleUntil("the refreshed home tab", () -> ApiRule.texts(root).contains("1款游戏可换成受保护的版本"));

        main.onBackPressed();
        assertEquals(main.getString(R.string.back_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
