/*
 * Opens the topic list and follows one topic into its game list, which it then shares. Screens are
 * read through ApiRule.texts, and activities started along the way are built with Ui.follow.
 */
package com.jalrera.jiejie.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The tall-screen qualifier lets each list lay out more rows at once, so the texts read from them
 * are more complete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AllSubjectActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void listsTheTopicsOpensOneWithItsGamesAndSharesIt() throws Exception {
        AllSubjectActivity.show(RuntimeEnvironment.getApplication());
        AllSubjectActivity all = Ui.follow();
        View list = all.findViewById(R.id.refresh_more_layout);
        ApiRule.idleUntil("the topics", () -> ApiRule.texts(list).contains("周末放松"));
        // Each topic shows its title, then its description, in server order.
        assertEquals("动脑时间\n越玩越聪明的益智游戏\n周末放松\n适合周末一起玩的轻松游戏\n", ApiRule.texts(list));

        // A topic opens through the image that sits beside its title.
        Ui.beside(list, "周末放松", R.id.imageView2).performClick();
        SubjectDetailActivity topic = Ui.follow();
        View games = topic.findViewById(R.id.refresh_more_layout);
        ApiRule.idleUntil("the topic's games", () -> ApiRule.texts(games).contains("跑酷小子"));
        String texts = ApiRule.texts(games);
        // The list begins with the topic's header, then each game's name, downloads, tags and
        // download button.
        assertTrue(texts, texts.startsWith("周末放松\n适合周末一起玩的轻松游戏\n农场小镇\n5600次下载\n休闲 · 经营\n下载\n钓鱼达人\n"));

        shadowOf(topic).clickMenuItem(R.id.action_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The first log under the UMShare tag holds the share: the platform, link, title,
        // description and the image url on the test server.
        String shared = ShadowLog.getLogsForTag("UMShare").get(0).msg;
        assertEquals("QQ https://m.gamecenter.example/share/game/topic.php?id=2 周末放松 适合周末一起玩的轻松游戏 "
                + api.server.baseUrl() + "img/icon-103.png", shared);
    }
}
