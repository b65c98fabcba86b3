/*
 * Drives the mine tab of MainActivity through a logged-out, logged-in and logged-out-again cycle
 * against the test server held by ApiRule. One installed outdated build and one finished download
 * give the update and download rows their counts before any login; after the login and a
 * notification to the tab, the favourite and WeiXin-bind counts appear and each row's tap must
 * start its own screen. Started screens are read with Screens.next, which takes each intent off
 * the queue, so each tap is paired with exactly one next() call and a leftover intent would shift
 * every later check.
 */
package com.jalrera.jiejie.main;

import static com.jalrera.jiejie.me.Screens.next;
import static com.jalrera.jiejie.me.Screens.tap;
import static com.jalrera.jiejie.me.Screens.texts;
import static com.jalrera.jiejie.me.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.download.DownloadListActivity;
import com.jalrera.jiejie.download.UpdateListActivity;
import com.jalrera.jiejie.me.FavoriteActivity;
import com.jalrera.jiejie.me.Screens;
import com.jalrera.jiejie.me.SettingActivity;
import com.jalrera.jiejie.me.WeiXinBindListActivity;
import com.jalrera.jiejie.user.LoginActivity;
import com.jalrera.jiejie.user.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void countsLeadToTheirScreensAndFollowLogin() {
        // An installed build at version code 1 is the outdated game that the update row counts
        // before login.
        Screens.install("com.example.puzzle.jalrera", 1);
        // a game downloaded from a list, as its download button does; the installer opens when it is done
        GameData game = new GameData();
        game.GameId = "103";
        game.ApkUrl = api.server.baseUrl() + "apk/com.example.farm.jalrera.apk";
        game.download(RuntimeEnvironment.getApplication(), new JieJieDownloadManager(RuntimeEnvironment.getApplication()));
        // The download's end starts the installer; waiting for it also consumes that intent, so
        // the later next() calls see only the tab's own screens.
        until("the download", () -> next() != null);
        // The tab extra opens MainActivity straight on the mine tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab", "mine");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Activity main = controller.get();
        // logged out: the outdated game and the new version show, and the login entry leads to login
        until("the mine tab", () -> texts(main).contains("游戏更新\n1\n下载管理\n1\n"));
        // The NEW mark on the settings row is the same new-version flag that the HasNewVersion
        // extra carries further down.
        assertTrue(texts(main).contains("点击登录") && texts(main).contains("设置\nNEW"));
        main.findViewById(R.id.mine_login).performClick();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

        // The server-side login is followed by a notification to the tab; the wait then covers the
        // fetch of the favourite and bind counts.
        api.login();
        UserManager.notifyLoginChanged(main);
        until("the counts", () -> texts(main).contains("我的收藏\n1\n微信绑定\n2\n"));
        assertTrue(texts(main).contains("已登录"));
        // Each pair is a shown label and the activity class its tap must start; the loop taps them
        // in order and consumes each start.
        String[][] rows = {{"游戏更新", UpdateListActivity.class.getName()},
                {"下载管理", DownloadListActivity.class.getName()}, {"我的收藏", FavoriteActivity.class.getName()},
                {"微信绑定", WeiXinBindListActivity.class.getName()}, {"设置", SettingActivity.class.getName()}};
        for (String[] row : rows) {
            tap(main, row[0]);
            assertEquals(row[1], next().getComponent().getClassName());
        }
        // Settings is tapped again to read the flag; the default false makes a missing extra fail
        // the check.
        tap(main, "设置");
        assertTrue(next().getBooleanExtra("HasNewVersion", false));

        UserManager.quitLogin();
        UserManager.notifyLoginChanged(main);
        until("logged out", () -> texts(main).contains("点击登录"));
        // With the counts cleared, the favourites label is followed directly by the bind label and
        // then settings, with no numbers between.
        until("the counts cleared", () -> texts(main).contains("我的收藏\n微信绑定\n设置"));
        // While logged out, the favourites row leads to LoginActivity instead of its own screen.
        tap(main, "我的收藏");
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
