/*
 * Drives the game detail screen for game 103 against the server that ApiRule runs. A farm package
 * at version 12 is installed and a user logs in before the screen opens. The test checks the page
 * texts in order, the rating stars and the two covers, then collects the game and removes it
 * again. Each change is checked twice: in the server's favourites for ApiRule.MOBILE, and on a
 * favourites screen opened afresh.
 */
package com.jalrera.jiejie.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.Ui;
import com.jalrera.jiejie.me.FavoriteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GameDetailActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void showsTheGameItsStateAndSimilarGamesAndCollectsIt() throws Exception {
        PackageInfo farm = new PackageInfo();
        farm.packageName = "com.example.farm.jalrera";
        farm.versionCode = 12;
        // The package manager learns of the package first, then fetchInstalledPackages refreshes
        // the app's installed list, so the screen finds version 12 when it loads.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(farm);
        JieJieApplication.app().fetchInstalledPackages();
        api.login();

        GameDetailActivity.show(RuntimeEnvironment.getApplication(), "103");
        GameDetailActivity detail = Ui.follow();
        View root = detail.findViewById(R.id.refresh_more_layout);
        // the game is installed in the offered version: it opens rather than downloads
        ApiRule.idleUntil("the game", () -> ApiRule.texts(root).contains("打开"));
        assertEquals("农场小镇", detail.getTitle());
        String texts = ApiRule.texts(root);
        // startsWith pins the order of all sections from the title to the hot games heading, while
        // leaving the hot games' rows themselves unchecked.
        assertTrue(texts, texts.startsWith("农场小镇\n45.0M\n打开\n收藏\n种菜养鸡经营自己的农场\n版本：3.0.2\n更新时间：2017-05-10\n"
                + "开发商：绿野互动\n适合年龄：6岁以上  分类：休闲\n相似游戏\n钓鱼达人\n800次下载\n休闲 · 体育\n下载\n热门游戏\n"));
        // Only the fourth and fifth stars are checked: the fourth is filled and the fifth is
        // empty.
        assertEquals(R.drawable.star_fill, star(detail, R.id.star4));
        assertEquals(R.drawable.star_empty, star(detail, R.id.star5));
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.cover_list)).getChildCount());

        Ui.tap(root, "收藏");
        // The label only flips after the collect request has been answered, so the server check
        // below runs after it.
        ApiRule.idleUntil("collected", () -> Ui.text(root, "取消收藏") != null);
        assertTrue(api.server.favorites(ApiRule.MOBILE).contains("103"));
        assertTrue(favorites().contains("农场小镇"));
        Ui.tap(root, "取消收藏");
        ApiRule.idleUntil("no longer collected", () -> Ui.text(root, "收藏") != null);
        assertFalse(api.server.favorites(ApiRule.MOBILE).contains("103"));
        assertFalse(favorites().contains("农场小镇"));
    }

    private static int star(GameDetailActivity detail, int id) {
        // Reads the resource the star's drawable was created from, through the Robolectric shadow,
        // because a Drawable does not expose its resource id.
        return shadowOf(((ImageView) detail.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** What the favourites screen lists once loaded. */
    private static String favorites() throws Exception {
        FavoriteActivity.show(RuntimeEnvironment.getApplication());
        View list = Ui.<FavoriteActivity>follow().findViewById(R.id.refresh_more_layout);
        // Waits on a different game that is listed whether or not farm is collected, so one wait
        // serves both the collected and the removed check.
        ApiRule.idleUntil("the favourites", () -> ApiRule.texts(list).contains("数字消消乐"));
        return ApiRule.texts(list);
    }
}
