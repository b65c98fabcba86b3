/*
 * Exercises GameSettingActivity, on which the games of a chosen device are locked and unlocked
 * against the test server. The tab extra picks the supported or unsupported list; locking acts at
 * once, while unlocking asks for the admin password through Screens.adminPassword, with 888888
 * accepted and 000000 refused. Status 0 from the server means locked and 1 unlocked, as the waits
 * after each tap show. The unsupported tab offers a protected build of an installed original and
 * then its removal, and its polling must start only while the screen is shown.
 */
package com.jalrera.jiejie.me;

import static com.jalrera.jiejie.me.Screens.tap;
import static com.jalrera.jiejie.me.Screens.texts;
import static com.jalrera.jiejie.me.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.BottomItemSelectDialogFragment;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.UninstalledDialogFragment;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.util.PhoneInfoUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameSettingActivityTest {
    /**
     * Package names of protected builds, installed or checked by the tests below.
     */
    private static final String FARM = "com.example.farm.jalrera";
    private static final String PUZZLE = "com.example.puzzle.jalrera";
    private static final String NUMBERS = "com.example.numbers.jalrera";

    @Rule
    public ApiRule api = new ApiRule();

    /**
     * Logs in, opens the supported-games tab and waits until the given text shows, so each test
     * starts on a loaded list.
     */
    private FragmentActivity open(String shows) {
        api.login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameSettingActivity.class).putExtra("tab", "support");
        FragmentActivity screen = Robolectric.buildActivity(GameSettingActivity.class, intent).setup().get();
        until("the games", () -> texts(screen).contains(shows));
        return screen;
    }

    @Test
    public void pickTheDeviceForbidUnforbidAndReplace() {
        // An installed original, whose protected build the unsupported tab offers later.
        Screens.install("com.example.fishing", 1);
        FragmentActivity screen = open("当前设备：\n本机\n");
        tap(screen, "切换设备");
        // Idling lets the device picker's fragment create its view before the list is read.
        Screens.idle(0);
        ListView devices = (ListView) screen.getSupportFragmentManager()
                .findFragmentByTag(BottomItemSelectDialogFragment.class.getName()).getView().findViewById(R.id.list);
        assertEquals("孩子的平板", devices.getItemAtPosition(1));
        // Picking the second entry switches the screen to that device's games.
        devices.performItemClick(devices.getChildAt(1), 1, 1);
        until("the tablet's games", () -> texts(screen).contains("孩子的平板\n切换设备\n农场小镇\n5600次下载\n"
                + "种菜养鸡经营自己的农场\n禁玩\n跑酷小子\n4100次下载\n跳跃滑铲，一路向前\n解禁"));

        tap(screen, "禁玩");
        // tablet-0001 is the tablet's device id on the test server; the lock turns its status to
        // 0.
        until("the lock", () -> api.server.forbiddenStatus("tablet-0001", FARM) == 0);
        until("the row", () -> texts(screen).contains("种菜养鸡经营自己的农场\n解禁"));
        tap(screen, "解禁");
        Screens.adminPassword(screen, "888888");
        until("the unlock", () -> api.server.forbiddenStatus("tablet-0001", FARM) == 1);
        until("the row", () -> texts(screen).contains("种菜养鸡经营自己的农场\n禁玩"));

        // the original game is on this phone: its protected build is offered, then the original's removal
        tap(screen, "待替换游戏");
        until("the unsupported games", () -> texts(screen).contains("钓鱼达人\n800次下载\n休闲 · 体育\n下载"));
        // Installing version 2 of the protected build turns the row's download button into open
        // and uninstall-original, and brings up UninstalledDialogFragment.
        Screens.install("com.example.fishing.jalrera", 2);
        until("the installed build", () -> texts(screen).contains("钓鱼达人\n800次下载\n休闲 · 体育\n打开\n卸载原版"));
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(UninstalledDialogFragment.class.getName()));
        tap(screen, "卸载原版");
        Intent uninstall = Screens.next();
        // The removal asks the system to delete the original package, not the protected build.
        assertEquals(Intent.ACTION_DELETE + " package:com.example.fishing", uninstall.getAction() + " " + uninstall.getDataString());
    }

    @Test
    public void unsupportedGamesArrivingAfterTheScreenStoppedStartNoPolling() {
        api.login();
        Screens.install("com.example.fishing", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameSettingActivity.class).putExtra("tab", "unsupport");
        ActivityController<GameSettingActivity> controller;
        // Setup, pause and stop all run inside a block synchronized on the server, so the list's
        // answer lands only after the screen stopped.
        synchronized (api.server) { // the list is still on its way when the screen is left
            controller = Robolectric.buildActivity(GameSettingActivity.class, intent).setup().pause().stop();
        }
        UnSupportGamesFragment games = null;
        // Picks the unsupported-games fragment among the attached ones; a later match replaces an
        // earlier one.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            games = f instanceof UnSupportGamesFragment ? (UnSupportGamesFragment) f : games;
        }
        RecyclerView list = ((RefreshMoreLayout) games.getView().findViewById(R.id.refresh_more_layout)).getRecyclerView();
        until("the list", () -> list.getAdapter().getItemCount() > 0);
        // Message code 0 on the fragment's handler is the poll: none is queued while stopped, and
        // resuming queues it.
        assertFalse(games.getInnerHandler().hasMessages(0));
        controller.restart().resume();
        assertTrue(games.getInnerHandler().hasMessages(0));
    }

    /**
     * Lock status of a package on this phone, looked up by its own device id.
     */
    private int status(String pkg) {
        return api.server.forbiddenStatus(PhoneInfoUtil.getDeviceId(RuntimeEnvironment.getApplication()), pkg);
    }

    @Test
    public void forbidAllThenUnforbidAllOnlyWithThePassword() {
        Screens.install(PUZZLE, 3);
        Screens.install(NUMBERS, 7);
        FragmentActivity screen = open("数字消消乐");
        tap(screen, "全部禁玩");
        // The statuses are summed: 0 means both locked, 2 both unlocked.
        until("all locked", () -> status(PUZZLE) + status(NUMBERS) == 0);
        until("the rows", () -> texts(screen).contains("拼出美丽图画\n解禁") && texts(screen).contains("即可消除\n解禁"));

        tap(screen, "全部解禁");
        Screens.adminPassword(screen, "000000");
        // The wrong password is refused with a toast and leaves the numbers game locked.
        until("the refusal", () -> "管理密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, status(NUMBERS));
        Screens.adminPassword(screen, "888888");
        until("all unlocked", () -> status(PUZZLE) + status(NUMBERS) == 2);
        until("the rows", () -> texts(screen).contains("拼出美丽图画\n禁玩") && texts(screen).contains("即可消除\n禁玩"));
    }
}
