package com.jalrera.jiejie.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.jiejie.game.GameTodayHistoryActivity;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    @Rule
    public ApiRule api = new ApiRule();

    /** The main screen once the first-run screens are behind, its home tab filled. */
    static MainActivity home() {
        PfUtil.getInstance().putBoolean("SCAN_ACTIVITY_HAS_SHOWN", true);
        PfUtil.getInstance().putBoolean("GUIDE_HAS_SHOWN", true);
        PfUtil.getInstance().putLong("CHECK_UPDATE_TIME", System.currentTimeMillis());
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

    /** What a finished pull gesture calls: the layout's refresh listener. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
