/*
 * Drives the main screen against ApiRule's server. It covers tab switching and reload, back twice
 * to exit, the links of the home sections, the once-a-day update check, the weekly show-off dialog
 * and the one-step lock flow with its voice message. The static helpers do several jobs: they open
 * a home screen with its first-run screens already marked as shown, find rows and tappable views
 * by their text, and read the next started screen or a dialog fragment's view. They also announce
 * installed packages. row and dialog are public and are also used by other test classes.
 */
package com.jalrera.jiejie.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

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
import com.jalrera.library.util.PhoneInfoUtil;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Preference key for the time in milliseconds of the last update check, read and written
     * through PfUtil.
     */
    private static final String UPDATE_CHECK = "CHECK_UPDATE_TIME";
    /**
     * Home row text expected once com.example.fishing has been installed.
     */
    private static final String REPLACE = "1款游戏可换成受保护的版本";

    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void tabsSwitchRefreshAndBackTwiceExits() {
        MainActivity main = home(System.currentTimeMillis());
        ViewGroup tabs = main.findViewById(R.id.tab_host);
        ViewPager pager = main.findViewById(R.id.view_pager);
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The tapped tab is marked activated and the one before it is not.
        assertTrue(tabs.getChildAt(1).isActivated() && !tabs.getChildAt(0).isActivated());
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        // tapping the shown tab reloads it: a game installed meanwhile shows up
        install("com.example.fishing");
        refresh(main);
        assertTrue(ApiRule.texts(pager).contains(REPLACE));

        // The first back only shows the exit toast. 3 seconds later a back just starts the window
        // again and the screen stays; a back right after that one finishes it.
        main.onBackPressed();
        assertEquals(main.getString(R.string.back_again_exit), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeSectionsLeadToTheirScreens() throws Exception {
        MainActivity main = home(System.currentTimeMillis());
        RefreshMoreLayout layout = main.findViewById(R.id.refresh_more_layout);
        RecyclerView list = layout.getRecyclerView();
        // the banner's link goes through the router; its view and each click are logged
        View banner = ((ViewGroup) list.getChildAt(0).findViewById(R.id.view_pager)).getChildAt(0);
        banner.performClick();
        // The banner is clicked twice, so the event log must hold two ad_click entries.
        assertEquals("103", next(main, GameDetailActivity.class).getStringExtra("GameId"));
        banner.performClick();
        next(main, GameDetailActivity.class);
        // Events are appended to Track.event in the app's files directory and are read here as
        // text.
        String log = new String(Files.readAllBytes(new File(main.getFilesDir(), "Track.event").toPath()), "UTF-8");
        assertTrue(log, log.contains("ad_view"));
        // Counts occurrences by splitting with limit -1. For example "x ad_click y ad_click"
        // splits into 3 parts, which gives 2.
        assertEquals(log, 2, log.split("ad_click", -1).length - 1);
        tap(main, "游戏时间");
        next(main, TimeSelectActivity.class);
        tap(main, "今日记录");
        next(main, GameTodayHistoryActivity.class);
        main.findViewById(R.id.top_bar_search).performClick();
        next(main, SearchActivity.class);
        // RecyclerView keeps only laid-out rows as children, so the list is scrolled to the end
        // before row can find the last section.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        row(list, "动脑时间").findViewById(R.id.imageView2).performClick();
        assertEquals("101", next(main, GameDetailActivity.class).getStringExtra("GameId"));
        // Scrolls back so that the top rows exist again for the taps that follow.
        list.scrollToPosition(0);

        // the suggested times ask for a login first, then open
        tap(main, "推荐时段");
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        api.login();
        // The OK result lets the screen go on to the suggested times after the login, with no
        // second tap.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        next(main, TimeSettingActivity.class);
        tap(main, "游戏设置");
        assertEquals("support", next(main, GameSettingActivity.class).getStringExtra("tab"));

        // a pull (its listener) reloads: a game installed meanwhile now offers its protected build
        install("com.example.fishing");
        // SwipeRefreshLayout has no public getter for its listener, so the private field is read
        // by reflection and called, as a pull would.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(layout)).onRefresh();
        ApiRule.idleUntil("the replace row", () -> ApiRule.texts(layout).contains(REPLACE));
        tap(main, REPLACE);
        assertEquals("unsupport", next(main, GameSettingActivity.class).getStringExtra("tab"));
    }

    @Test
    public void updateCheckRunsOnceADayAndOffersOnlyANewerVersion() {
        // the stand-in offers 2.0.0 (200): an app at 200 is shown nothing
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        app.versionCode = 200;
        // 25 hours ago, which is more than a day, so the first load does run the check.
        long dayAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        MainActivity main = home(dayAgo);
        // The check has run and stored a time later than the one seeded.
        assertTrue(PfUtil.getInstance().getLong(UPDATE_CHECK, 0) > dayAgo);
        refresh(main);
        String tag = CheckUpdateDialogFragment.class.getName();
        // With versionCode 200 no update dialog is added.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(tag));

        // a day later with the app behind, the next load offers the update
        app.versionCode = 105;
        PfUtil.getInstance().putLong(UPDATE_CHECK, dayAgo);
        refresh(main);
        View dialog = dialog(main, tag);
        assertTrue(ApiRule.texts(dialog).contains("2.0.0\n1. 新增一键锁定"));
        // within the day, loads do not check again
        long checked = PfUtil.getInstance().getLong(UPDATE_CHECK, 0);
        refresh(main);
        assertEquals(checked, PfUtil.getInstance().getLong(UPDATE_CHECK, 0));
    }

    @Test
    public void weeklyShowOffSharesThePicture() {
        api.login();
        View dialog = dialog(home(System.currentTimeMillis()), WeekShowOffDialogFragment.class.getName());
        String texts = ApiRule.texts(dialog);
        // (?s) lets .* cross line breaks. The days and the percentage must be digits, while the
        // weekly time may be any text with no spaces.
        assertTrue(texts, texts.matches("(?s).*已管理孩子游戏\\d+天\n本周游戏时长\n\\S+\n超过的家长\n\\d+%\n自律小达人\n.*"));
        for (int id : new int[]{R.id.show_off_weixin_share, R.id.show_off_weixinzone_share, R.id.show_off_qq_share,
                R.id.show_off_qqzone_share}) {
            // Each share shows the load view and then hides it. No toast appears across all four
            // shares.
            dialog.findViewById(id).performClick();
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.load_view).getVisibility());
            ApiRule.idleUntil("the share", () -> dialog.findViewById(R.id.load_view).getVisibility() == View.GONE);
        }
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void locksThisPhonesGamesOnTheChosenDevicesWithAVoiceMessage() {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every source reports 2000 ms of duration. The create listener collects each player's
        // shadow so the wait below can check its state and source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        install("com.example.farm.jalrera");
        api.login();
        MainActivity main = home(System.currentTimeMillis());

        tap(main, "一键锁定");
        View picker = dialog(main, SelectDeviceDialogFragment.class.getName());
        ListView list = picker.findViewById(R.id.list);
        // The picker lists this phone and the tablet.
        assertEquals("本机\n孩子的平板\n", ApiRule.texts(list));
        picker.findViewById(R.id.btn_confirm).performClick();
        // Confirming with nothing chosen only gives a toast; the voice dialog does not open yet.
        assertEquals(main.getString(R.string.at_least_one_choice), ShadowToast.getTextOfLatestToast());
        // Both devices are chosen before the second confirm.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        picker.findViewById(R.id.btn_confirm).performClick();

        View voice = dialog(main, ChangeVoiceDialogFragment.class.getName());
        EditText text = voice.findViewById(R.id.no_game_edit);
        assertEquals("玩得太久啦，休息一下眼睛吧", text.getText().toString());
        // play, also after the screen paused: the stand-in speaks the text, the file is fetched into the cache and played
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        text.setText("该睡觉了");
        voice.findViewById(R.id.play_audio_icons).performClick();
        // Done once the cache holds exactly one file and some player has started with that file as
        // its data source.
        ApiRule.idleUntil("the message playing", () -> {
            File[] cached = main.getCacheDir().listFiles(File::isFile);
            return cached.length == 1 && players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED
                    && p.getDataSource().equals(DataSource.toDataSource(cached[0].getPath())));
        });
        assertEquals(Collections.singletonList("该睡觉了"), api.server.audioServed());

        // new char[31] gives 31 NUL characters, replaced into 31 copies of one character. That
        // text is refused with a toast, while the short text after it commits.
        text.setText(new String(new char[31]).replace('\0', '字'));
        voice.findViewById(R.id.no_game_commit).performClick();
        assertEquals(main.getString(R.string.voice_string), ShadowToast.getTextOfLatestToast());
        text.setText("该睡觉了");
        voice.findViewById(R.id.no_game_commit).performClick();
        // A successful commit shows the success dialog and closes the voice dialog. Both chosen
        // devices then read status 0 for the farm game.
        dialog(main, OneStepLockSuccessDialogFragment.class.getName());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ChangeVoiceDialogFragment.class.getName()));
        for (String device : new String[]{"tablet-0001", PhoneInfoUtil.getDeviceId(main)}) {
            assertEquals(0, api.server.forbiddenStatus(device, "com.example.farm.jalrera"));
        }
    }

    @Test
    public void oneStepLockGoesOnWhenTheScreenIsRecreatedDuringTheLogin() {
        // The controller is kept so the screen can be recreated while the login is still open.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = home(c, System.currentTimeMillis());
        tap(main, "一键锁定");
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        api.login();
        // The result is delivered to the recreated screen with the original request code, and the
        // device picker still opens.
        MainActivity again = c.recreate().get();
        shadowOf(again).callOnActivityResult(login.requestCode, Activity.RESULT_OK, null);
        dialog(again, SelectDeviceDialogFragment.class.getName());
    }

    /** The main screen once the first-run screens are behind, its home tab filled. */
    static MainActivity home(long lastUpdateCheck) {
        return home(Robolectric.buildActivity(MainActivity.class), lastUpdateCheck);
    }

    private static MainActivity home(ActivityController<MainActivity> c, long lastUpdateCheck) {
        // The scan and guide screens are marked as shown so that setup lands on the main screen.
        // The stored check time decides whether this load runs the update check.
        PfUtil.getInstance().putBoolean("SCAN_ACTIVITY_HAS_SHOWN", true);
        PfUtil.getInstance().putBoolean("GUIDE_HAS_SHOWN", true);
        PfUtil.getInstance().putLong(UPDATE_CHECK, lastUpdateCheck);
        MainActivity main = c.setup().get();
        // The one-step lock text marks the home tab as filled.
        ApiRule.idleUntil("the home tab", () -> ApiRule.texts(main.findViewById(R.id.view_pager)).contains("一键锁定"));
        return main;
    }

    private static void refresh(MainActivity main) {
        RefreshMoreLayout layout = main.findViewById(R.id.refresh_more_layout);
        ((ViewGroup) main.findViewById(R.id.tab_host)).getChildAt(0).performClick();
        assertTrue(layout.isRefreshing());
        ApiRule.idleUntil("the reload", () -> !layout.isRefreshing());
    }

    /** Taps what shows the text: its nearest clickable view. */
    static void tap(Activity activity, String text) {
        // Finds the row with the text, then takes the first view inside it that shows the text. It
        // climbs up the parents until one has a click listener.
        View view = row(((RefreshMoreLayout) activity.findViewById(R.id.refresh_more_layout)).getRecyclerView(), text);
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        view = found.get(0);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling runs the work the click posted, so callers can check started screens and dialogs
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row that shows the text. */
    public static View row(RecyclerView list, String text) {
        // Idling first applies pending adapter updates and layout. Only rows that are laid out are
        // searched, and a miss fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ApiRule.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The next screen of the app started (an installer opened for a finished download is passed over). */
    static Intent next(Activity activity, Class<?> expected) {
        // Intents without a component, such as an installer opened for a finished download, are
        // skipped until an app screen is found.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent.getComponent() == null) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static View dialog(FragmentActivity activity, String tag) {
        // Waits until the fragment with the tag has been added, then returns its dialog window's
        // decor view for lookups.
        ApiRule.idleUntil(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** A package installed on this phone, as the system announces it. */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // The broadcast tells the app about the new package as the system would, and idling
        // delivers it before the caller goes on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
