/*
 * Opens the main screen on its find tab and checks the banners, the categories and the topic
 * sections in order. It checks that tapping each one starts the right screen with the right extra.
 * Finally it checks that tapping the shown tab reloads it, so that a topic published meanwhile
 * appears.
 */
package com.jalrera.jiejie.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.Ui;
import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.jiejie.search.AllSubjectActivity;
import com.jalrera.jiejie.search.GameClassificationActivity;
import com.jalrera.jiejie.search.SubjectDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FindGameFragmentTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void showsBannersCategoriesAndTopicsOpensTheirScreensAndRefreshes() throws Exception {
        MainActivity.show(RuntimeEnvironment.getApplication(), MainActivity.Tab.find);
        MainActivity main = Ui.follow();
        // FragmentPagerAdapter tags each page's fragment android:switcher:<pager id>:<position>;
        // position 1 is the find tab.
        View find = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1")
                .getView();
        ApiRule.idleUntil("the find tab", () -> ApiRule.texts(find).contains("精选专题"));
        String texts = ApiRule.texts(find);
        assertTrue(texts, texts.startsWith("新游上线\n农场小镇全新版本\n益智\n休闲\n动作\n精选专题\n全部专题 >\n动脑时间\n查看全部 >\n"
                + "快乐拼图\n数字消消乐\n周末放松\n查看全部 >\n农场小镇\n钓鱼达人\n跑酷小子\n"));

        // the banner's title and description follow the page; a tap opens the banner's link
        ViewPager banners = (ViewPager) find.findViewById(R.id.view_pager);
        // Moving to the second banner replaces the title and description at the top of the tab.
        banners.setCurrentItem(1);
        assertTrue(ApiRule.texts(find).startsWith("益智专题\n越玩越聪明\n"));
        banners.getChildAt(0).performClick();
        assertOpened(GameDetailActivity.class, "GameId", "103");

        Ui.tap(find, "动作");
        Intent categories = Ui.next();
        assertEquals(GameClassificationActivity.class.getName(), categories.getComponent().getClassName());
        // The third category, counted from 0, is passed as position 2.
        assertEquals(2, categories.getIntExtra("position", -1));
        Ui.tap(find, "全部专题 >");
        assertOpened(AllSubjectActivity.class, null, null);
        Ui.beside(find, "周末放松", R.id.topic_all_button).performClick();
        assertOpened(SubjectDetailActivity.class, "gameId", "2");
        Ui.beside(find, "数字消消乐", R.id.topic_item_round_img).performClick();
        assertOpened(GameDetailActivity.class, "GameId", "102");

        // at the top, a tap on the shown tab loads it again (the pull's spinner animation does not run here)
        api.server.publish("3", "9", 1);
        Ui.tap(main.findViewById(R.id.tab_host), "发现");
        ApiRule.idleUntil("the new topic", () -> ApiRule.texts(find).contains("专题9\n查看全部 >\n新游戏"));
    }

    private static void assertOpened(Class<?> screen, String key, String value) {
        // Checks the class of the next started screen. When key is given it also checks that
        // string extra; a null key checks the class only.
        Intent next = Ui.next();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        if (key != null) {
            assertEquals(value, next.getStringExtra(key));
        }
    }
}
