/*
 * Checks UrlRouter's mapping from links to screens. Each known path on the app host opens its
 * activity, with the query value copied into a named extra. Any other address opens the web view
 * with the address in its "url" extra. Strings that are not links return false and start nothing.
 * OpenUrlActivity is checked to route its OpenUrl extra the same way and finish at once.
 */
package com.jalrera.jiejie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlRouterTest {
    private static final String APP = "http://app.gamebox.example/";
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void eachAppLinkOpensItsScreen() {
        // Each entry holds up to three space-separated fields: the path after APP, the activity
        // class under com.jalrera.jiejie, and an optional extra written name=value. For example,
        // "game/info?id=103 game.GameDetailActivity GameId=103" expects GameDetailActivity with
        // GameId "103".
        String[] routes = {"index main.MainActivity tab=main", "find main.MainActivity tab=find",
                "me main.MainActivity tab=mine", "search?keyword=拼图 search.SearchActivity Keyword=拼图",
                "game/info?id=103 game.GameDetailActivity GameId=103",
                "game/topic?id=2 search.SubjectDetailActivity gameId=2",
                "game/cate?id=3 search.GameClassificationActivity subjectId=3", "setting/time time.TimeSelectActivity",
                "setting/notification me.NotificationSettingActivity", "setting/game me.GameSettingActivity",
                "history game.GameTodayHistoryActivity", "feedback me.FeedbackActivity",
                "setting/wxshare me.WeiXinShareActivity"};
        for (String route : routes) {
            String[] r = route.split(" ");
            assertTrue(route, UrlRouter.open(mContext, APP + r[0]));
            // Ui.next drains the whole started-activity queue and returns the last intent, so
            // every route is checked against a fresh queue.
            Intent next = Ui.next();
            assertEquals(route, "com.jalrera.jiejie." + r[1], next.getComponent().getClassName());
            if (r.length > 2) {
                // Splitting at "=" gives the extra's name and its expected value, so a value here
                // must not itself contain "=".
                assertEquals(route, r[2].split("=")[1], next.getStringExtra(r[2].split("=")[0]));
            }
        }
        // another web address opens in the web view
        assertTrue(UrlRouter.open(mContext, "https://www.example.org/news?id=1"));
        assertEquals("https://www.example.org/news?id=1", Ui.next().getStringExtra("url"));

        Intent open = new Intent(mContext, OpenUrlActivity.class).putExtra("OpenUrl", APP + "game/info?id=101");
        // isFinishing is already true right after setup: the activity hands the link on and closes
        // without staying on screen.
        assertTrue(Robolectric.buildActivity(OpenUrlActivity.class, open).setup().get().isFinishing());
        assertEquals("101", Ui.next().getStringExtra("GameId"));
    }

    @Test
    public void otherLinksFallThroughToTheWebPageOrFail() {
        // the host and path choose the screen, not the scheme; an unknown path is a web page
        assertTrue(UrlRouter.open(mContext, "jiejie://app.gamebox.example/feedback"));
        assertEquals("com.jalrera.jiejie.me.FeedbackActivity", Ui.next().getComponent().getClassName());
        assertTrue(UrlRouter.open(mContext, APP + "unknown"));
        assertEquals("com.jalrera.jiejie.web.WebViewActivity", Ui.next().getComponent().getClassName());

        // With the extra argument false, an unknown path returns false instead of falling back to
        // the web view, while a known path such as find still opens.
        assertFalse(UrlRouter.open(mContext, APP + "unknown", false));
        // A string without a scheme, plain text and the empty string all return false.
        assertFalse(UrlRouter.open(mContext, "app.gamebox.example/feedback"));
        assertFalse(UrlRouter.open(mContext, "不是链接"));
        assertFalse(UrlRouter.open(mContext, ""));
        // None of the false results queued an activity; the earlier Ui.next calls had already
        // emptied the queue.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(UrlRouter.open(mContext, APP + "find", false));
    }
}
