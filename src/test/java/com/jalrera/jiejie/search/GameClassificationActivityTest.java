/*
 * Opens the category screen from the find tab and from a link. It checks that the chosen category
 * is the selected tab and that a tab's games load only once the tab is shown. categoriesAsked
 * lists the CategoryId of every category request in the order the server got them.
 */
package com.jalrera.jiejie.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.Ui;
import com.jalrera.jiejie.UrlRouter;
import com.jalrera.jiejie.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameClassificationActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void opensAtTheCategoryFromTheFindTabOrALinkAndLoadsAPageWhenShown() throws Exception {
        MainActivity.show(RuntimeEnvironment.getApplication(), MainActivity.Tab.find);
        View find = Ui.<MainActivity>follow().getWindow().getDecorView();
        // The find tab fills in after its data arrives, so its category text is awaited before the
        // tap.
        ApiRule.idleUntil("the find tab", () -> Ui.text(find, "动作") != null);
        Ui.tap(find, "动作");
        GameClassificationActivity classes = Ui.follow();
        View root = classes.getWindow().getDecorView();
        ApiRule.idleUntil("the action games", () -> ApiRule.texts(root).contains("跑酷小子"));
        assertEquals("动作", classes.getTitle());
        // The action category is the third tab.
        assertEquals(2, ((TabLayout) classes.findViewById(R.id.sliding_tabs)).getSelectedTabPosition());
        // the page beside it is made but loads only when shown
        assertEquals("[3]", categoriesAsked());
        Ui.tap(root, "休闲");
        ApiRule.idleUntil("the casual games", () -> ApiRule.texts(root).contains("钓鱼达人"));
        // The title follows the selected tab.
        assertEquals("休闲", classes.getTitle());
        // Showing the casual tab is what loads category 2.
        assertEquals("[3, 2]", categoriesAsked());

        assertTrue(UrlRouter.open(classes, "http://app.gamebox.example/game/cate?id=2"));
        GameClassificationActivity linked = Ui.follow();
        View linkedRoot = linked.getWindow().getDecorView();
        ApiRule.idleUntil("the casual games", () -> ApiRule.texts(linkedRoot).contains("钓鱼达人"));
        assertEquals("休闲", linked.getTitle());
        // A link with id=2 opens on the casual tab, at position 1.
        assertEquals(1, ((TabLayout) linked.findViewById(R.id.sliding_tabs)).getSelectedTabPosition());
    }

    private String categoriesAsked() {
        return api.server.requests("Game/getCategoryAndGames").stream().map(p -> p.get("CategoryId"))
                .collect(Collectors.toList()).toString();
    }
}
