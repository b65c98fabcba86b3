package com.jalrera.jiejie.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void tabsSwitchRefreshAndBackTwiceExits() {
        MainActivity main = MainFragmentTest.home(System.currentTimeMillis());
        ViewGroup tabs = main.findViewById(R.id.tab_host);
        ViewPager pager = main.findViewById(R.id.view_pager);
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isActivated());
        assertFalse(tabs.getChildAt(0).isActivated());
        tabs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        // tapping the shown tab reloads it: a game installed meanwhile shows up
        MainFragmentTest.install("com.example.fishing");
        tabs.getChildAt(0).performClick();
        ApiRule.idleUntil("the reload", () -> ApiRule.texts(pager).contains("1款游戏可换成受保护的版本"));

        main.onBackPressed();
        assertEquals(main.getString(R.string.back_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
