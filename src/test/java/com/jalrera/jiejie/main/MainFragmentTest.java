package com.jalrera.jiejie.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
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

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    private static final String UPDATE_CHECK = "CHECK_UPDATE_TIME";

    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void sectionsLeadToTheirScreens() throws Exception {
        MainActivity main = home(System.currentTimeMillis());
        RefreshMoreLayout layout = main.findViewById(R.id.refresh_more_layout);
        RecyclerView list = layout.getRecyclerView();
        // the banner's link goes through the router; its view and click are logged
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.view_pager)).getChildAt(0).performClick();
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

        // the suggested times ask for a login first, then open
        tap(main, "推荐时段");
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        api.login();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        next(main, TimeSettingActivity.class);
        tap(main, "游戏设置");
        assertEquals("support", next(main, GameSettingActivity.class).getStringExtra("tab"));

        // a pull (its listener) reloads: a game installed meanwhile now offers its protected build
        install("com.example.fishing");
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(layout)).onRefresh();
        ApiRule.idleUntil("the replace row", () -> ApiRule.texts(layout).contains("1款游戏可换成受保护的版本"));
        tap(main, "1款游戏可换成受保护的版本");
        assertEquals("unsupport", next(main, GameSettingActivity.class).getStringExtra("tab"));
    }

    @Test
    public void updateCheckRunsOnceADayAndOffersOnlyANewerVersion() {
        // the stand-in offers 2.0.0 (200): an app at 200 is shown nothing
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        app.versionCode = 200;
        long dayAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        MainActivity main = home(dayAgo);
        assertTrue(PfUtil.getInstance().getLong(UPDATE_CHECK, 0) > dayAgo);
        refresh(main);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(CheckUpdateDialogFragment.class.getName()));

        // a day later with the app behind, the next load offers the update
        app.versionCode = 105;
        PfUtil.getInstance().putLong(UPDATE_CHECK, dayAgo);
        refresh(main);
        View dialog = dialog(main, CheckUpdateDialogFragment.class.getName());
        assertEquals("2.0.0", ((TextView) dialog.findViewById(R.id.check_update_version)).getText().toString());
        assertTrue(ApiRule.texts(dialog).contains("新增一键锁定"));
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(CheckUpdateDialogFragment.class.getName())).dismiss();
        // within the day, loads do not check again
        long checked = PfUtil.getInstance().getLong(UPDATE_CHECK, 0);
        refresh(main);
        assertEquals(checked, PfUtil.getInstance().getLong(UPDATE_CHECK, 0));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(CheckUpdateDialogFragment.class.getName()));
    }

    @Test
    public void weeklyShowOffSharesThePicture() {
        api.login();
        MainActivity main = home(System.currentTimeMillis());
        View dialog = dialog(main, WeekShowOffDialogFragment.class.getName());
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

    /** The main screen once the first-run screens are behind, its home tab filled. */
    static MainActivity home(long lastUpdateCheck) {
        PfUtil.getInstance().putBoolean("SCAN_ACTIVITY_HAS_SHOWN", true);
        PfUtil.getInstance().putBoolean("GUIDE_HAS_SHOWN", true);
        PfUtil.getInstance().putLong(UPDATE_CHECK, lastUpdateCheck);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApiRule.idleUntil("the home tab", () -> ApiRule.texts(main.findViewById(R.id.view_pager)).contains("一键锁定"));
        return main;
    }

    /** Reloads the home tab by tapping it, and waits for the answer. */
    static void refresh(MainActivity main) {
        RefreshMoreLayout layout = main.findViewById(R.id.refresh_more_layout);
        ((ViewGroup) main.findViewById(R.id.tab_host)).getChildAt(0).performClick();
        assertTrue(layout.isRefreshing());
        ApiRule.idleUntil("the reload", () -> !layout.isRefreshing());
    }

    /** Taps what shows the text: its nearest clickable view. */
    static void tap(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = find(activity.findViewById(R.id.refresh_more_layout), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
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

    public static View dialog(FragmentActivity activity, String tag) {
        ApiRule.idleUntil(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** A package installed on this phone, as the system announces it. */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
