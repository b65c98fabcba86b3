package com.jalrera.jiejie.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.jiejie.game.GameTodayHistoryActivity;
import com.jalrera.jiejie.me.CheckUpdateDialogFragment;
import com.jalrera.jiejie.me.GameSettingActivity;
import com.jalrera.jiejie.search.SearchActivity;
import com.jalrera.jiejie.time.TimeSelectActivity;
import com.jalrera.jiejie.time.TimeSettingActivity;
import com.jalrera.jiejie.user.LoginActivity;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.util.PfUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    @Rule
    public ApiRule api = new ApiRule();

    /** The main screen once the first-run screens are behind, its home tab filled. */
    static MainActivity home() {
        return home(System.currentTimeMillis());
    }

    static MainActivity home(long lastUpdateCheck) {
        PfUtil.getInstance().putBoolean("SCAN_ACTIVITY_HAS_SHOWN", true);
        PfUtil.getInstance().putBoolean("GUIDE_HAS_SHOWN", true);
        PfUtil.getInstance().putLong("CHECK_UPDATE_TIME", lastUpdateCheck);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApiRule.idleUntil("the home tab", () -> ApiRule.texts(main.findViewById(R.id.view_pager)).contains("一键锁定"));
        return main;
    }

    /** Taps the row (or tool) that shows the text. */
    static void tap(Activity activity, String text) {
        View view = find(activity.findViewById(R.id.refresh_more_layout), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void sectionsLeadToTheirScreens() throws Exception {
        MainActivity main = home();
        RefreshMoreLayout layout = main.findViewById(R.id.refresh_more_layout);
        RecyclerView list = layout.getRecyclerView();

        // the banner's link goes through the router to the game it names; the view and the click are logged
        ViewGroup pager = list.getChildAt(0).findViewById(R.id.view_pager);
        pager.getChildAt(0).performClick();
        assertEquals("103", next(main, GameDetailActivity.class).getStringExtra("GameId"));
        String log = new String(Files.readAllBytes(new File(main.getFilesDir(), "Track.event").toPath()), "UTF-8");
        assertTrue(log, log.contains("ad_view") && log.contains("ad_click"));

        tap(main, "游戏时间");
        next(main, TimeSelectActivity.class);
        tap(main, "今日记录");
        next(main, GameTodayHistoryActivity.class);
        main.findViewById(R.id.top_bar_search).performClick();
        next(main, SearchActivity.class);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        View topic = find(list, "动脑时间");
        while (topic.getParent() != list) {
            topic = (View) topic.getParent();
        }
        topic.findViewById(R.id.imageView2).performClick();
        assertEquals("101", next(main, GameDetailActivity.class).getStringExtra("GameId"));

        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // the suggested times and game settings ask for a login first, then open
        ShadowActivity shadow = shadowOf(main);
        tap(main, "推荐时段");
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        api.login();
        shadow.receiveResult(login.intent, Activity.RESULT_OK, null);
        next(main, TimeSettingActivity.class);
        tap(main, "游戏设置");
        assertEquals("support", next(main, GameSettingActivity.class).getStringExtra("tab"));

        // pull to refresh: a game installed meanwhile now offers its protected build
        MainActivityTest.install("com.example.fishing");
        pull(layout);
        ApiRule.idleUntil("the replace row", () -> ApiRule.texts(layout).contains("1款游戏可换成受保护的版本"));
        tap(main, "1款游戏可换成受保护的版本");
        assertEquals("unsupport", next(main, GameSettingActivity.class).getStringExtra("tab"));
    }

    @Test
    public void dailyUpdateCheckOffersTheNewerVersion() {
        MainActivity main = home(0);
        View dialog = dialog(main, CheckUpdateDialogFragment.class);
        assertEquals("2.0.0", ((TextView) dialog.findViewById(R.id.check_update_version)).getText().toString());
        assertTrue(ApiRule.texts(dialog).contains("新增一键锁定"));
    }

    @Test
    public void updateCheckRunsOnceADayAndShowsOnlyANewerVersion() {
        // the stand-in offers 2.0.0 (200): an app already at 200 is told nothing
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 200;
        long dayAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        MainActivity main = home(dayAgo);
        List<Fragment> shown = new ArrayList<>();
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                if (f instanceof CheckUpdateDialogFragment) {
                    shown.add(f);
                }
            }
        }, true);
        long checked = PfUtil.getInstance().getLong("CHECK_UPDATE_TIME", 0);
        assertTrue(checked > dayAgo);

        // a day later the app is behind: the next load checks again and offers the update, once
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 105;
        PfUtil.getInstance().putLong("CHECK_UPDATE_TIME", dayAgo);
        refresh(main);
        dialog(main, CheckUpdateDialogFragment.class);
        assertEquals(1, shown.size());
        // within the day, loads do not check again
        checked = PfUtil.getInstance().getLong("CHECK_UPDATE_TIME", 0);
        refresh(main);
        assertEquals(checked, PfUtil.getInstance().getLong("CHECK_UPDATE_TIME", 0));
        assertEquals(1, shown.size());
    }

    @Test
    public void weeklyShowOffSharesThePicture() {
        api.login();
        MainActivity main = home();
        View dialog = dialog(main, WeekShowOffDialogFragment.class);
        String texts = ApiRule.texts(dialog);
        assertTrue(texts, texts.matches("(?s).*已管理孩子游戏\\d+天\n本周游戏时长\n\\S+\n超过的家长\n\\d+%\n自律小达人\n.*"));
        for (int id : new int[]{R.id.show_off_weixin_share, R.id.show_off_weixinzone_share, R.id.show_off_qq_share,
                R.id.show_off_qqzone_share}) {
            dialog.findViewById(id).performClick();
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.load_view).getVisibility());
            ApiRule.idleUntil("the share", () -> dialog.findViewById(R.id.load_view).getVisibility() == View.GONE);
        }
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Reloads the home tab by tapping it, as the user does, and waits for the answer. */
    static void refresh(MainActivity main) {
        RefreshMoreLayout layout = main.findViewById(R.id.refresh_more_layout);
        ((ViewGroup) main.findViewById(R.id.tab_host)).getChildAt(0).performClick();
        assertTrue(layout.isRefreshing());
        ApiRule.idleUntil("the reload", () -> !layout.isRefreshing());
    }

    static View dialog(MainActivity main, Class<? extends DialogFragment> type) {
        ApiRule.idleUntil(type.getSimpleName(), () -> main.getSupportFragmentManager().findFragmentByTag(type.getName()) != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(type.getName())).getDialog()
                .getWindow().getDecorView();
    }

    /** What a finished pull gesture calls: the layout's refresh listener. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
