/*
 * Opens topic 2 and checks that its description comes first, followed by its game rows. It then
 * waits for the cover image to load and checks that the detail button beside the fishing game
 * starts the detail screen for game 104.
 */
package com.jalrera.jiejie.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameTopicActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void showsTheCoverDescriptionAndGamesAndOpensAGame() throws Exception {
        GameTopicActivity.show(RuntimeEnvironment.getApplication(), "2");
        GameTopicActivity topic = Ui.follow();
        View list = topic.findViewById(R.id.refresh_more_layout);
        // Waiting for the second game's title makes sure the description and the first rows have
        // been filled in as well.
        ApiRule.idleUntil("the topic", () -> ApiRule.texts(list).contains("钓鱼达人"));
        String texts = ApiRule.texts(list);
        assertTrue(texts, texts.startsWith("适合周末一起玩的轻松游戏\n农场小镇\n5600次下载\n休闲 · 经营\n下载\n钓鱼达人\n"));
        ImageView cover = (ImageView) list.findViewById(R.id.cover);
        // The cover is loaded after the texts, so the test waits for a drawable before clicking
        // on.
        ApiRule.idleUntil("the cover", () -> cover.getDrawable() != null);

        Ui.beside(list, "钓鱼达人", R.id.detail).performClick();
        assertEquals("104", Ui.next().getStringExtra("GameId"));
    }
}
