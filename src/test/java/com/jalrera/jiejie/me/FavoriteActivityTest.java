/*
 * Logs in with one favourite, removes it through the confirm dialog and checks that the server's
 * list is empty and that the empty state shows suggestions without delete buttons. The first
 * suggestion is then downloaded after the mobile-data question, and the download must end in a
 * view intent for an APK.
 */
package com.jalrera.jiejie.me;

import static com.jalrera.jiejie.me.Screens.tap;
import static com.jalrera.jiejie.me.Screens.texts;
import static com.jalrera.jiejie.me.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jalrera.jiejie.ApiRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void removeTheLastThenDownloadASuggestion() {
        api.login();
        Activity favorites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        until("the favourites", () -> texts(favorites).contains("数字消消乐"));
        // Suggestions show only once no favourite is left.
        assertFalse(texts(favorites).contains("为你推荐"));

        tap(favorites, "删除");
        assertTrue(ApiRule.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("确定不再收藏这个游戏吗？"));
        // The dialog's confirm button removes the game on the server as well as on screen.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        until("the suggestions", () -> texts(favorites).contains("你还没有收藏游戏\n为你推荐\n农场小镇"));
        assertTrue(api.server.favorites(ApiRule.MOBILE).isEmpty());
        assertFalse(texts(favorites).contains("删除"));

        // the first suggestion's download, on mobile data after asking, ends in the installer
        tap(favorites, "下载");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续下载");
        Intent[] install = new Intent[1];
        // next() consumes the intent, so the array keeps the one taken inside the wait for the
        // checks below.
        until("the installer", () -> (install[0] = Screens.next()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
    }
}
