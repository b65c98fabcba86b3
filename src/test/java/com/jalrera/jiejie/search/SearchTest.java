/*
 * Covers every way into search and what the search screens do: suggested games, history, matches
 * while typing, results, downloads and the empty-keyword check. assertStarted takes the next
 * intent the given screen started and checks its target and its Keyword extra. searchFromScreen
 * runs one search from a fresh search screen and waits until its keyword is in the stored history.
 * rows and withText read the history panel and find views by text. The history lives in storage
 * shared across tests, so clearHistory empties it before each one.
 */
package com.jalrera.jiejie.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.UrlRouter;
import com.jalrera.jiejie.db.SearchHistoryControl;
import com.jalrera.jiejie.main.MainActivity;
import com.jalrera.library.more.RefreshMoreLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Before
    public void clearHistory() {
        // the database helper outlives one test
        SearchHistoryControl.writeSearchHistory(Collections.<String>emptyList(), false, false);
    }

    @Test
    public void everyEntryOpensSearchWithHistoryAndSuggestedGames() {
        // Each tab's fragment is checked for a search bar; tabs without a view are skipped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int bars = 0;
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            View bar = tab.getView() == null ? null : tab.getView().findViewById(R.id.top_bar_search);
            if (bar != null) {
                bar.performClick();
                // A plain search bar starts SearchActivity with no keyword.
                assertStarted(main, SearchActivity.class, null);
                bars++;
            }
        }
        // Exactly two tabs have a search bar.
        assertEquals("the home and find tabs", 2, bars);
        // A search link passes its keyword through to the search screen.
        UrlRouter.open(main, "http://app.gamebox.example/search?keyword=跑酷");
        assertStarted(main, SearchActivity.class, "跑酷");

        // History written before the screen is built shows up in its history panel.
        SearchHistoryControl.writeSearchHistory(Collections.singletonList("钓鱼"), false, false);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View root = search.getWindow().getDecorView();
        // the stand-in suggests the most downloaded games first
        ApiRule.idleUntil("suggested games", () -> ApiRule.texts(root).contains("农场小镇\n跑酷小子"));
        assertEquals(Collections.singletonList("钓鱼"), rows(search, R.id.search_history_layout));

        // Deleting clears both the panel and the stored history, and hides the delete button.
        search.findViewById(R.id.delete_history).performClick();
        assertTrue(rows(search, R.id.search_history_layout).isEmpty());
        assertTrue(SearchHistoryControl.readSearchHistory(5).isEmpty());
        assertEquals(View.GONE, search.findViewById(R.id.delete_history).getVisibility());

        withText(root, "跑酷小子").performClick();
        // A suggested game searches by its full name.
        assertStarted(search, SearchResultActivity.class, "跑酷小子");
    }

    @Test
    public void typingShowsMatchesAndTappingOneSearchesIt() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View root = search.getWindow().getDecorView();
        EditText input = search.findViewById(R.id.input_app_name);
        input.setText("象棋");
        String noResult = search.getString(R.string.no_result);
        // A keyword with no match shows the no-result row.
        ApiRule.idleUntil("the no-result row", () -> ApiRule.texts(root).contains(noResult));
        withText(root, noResult).performClick();
        // Tapping the no-result row leaves the search screen open.
        assertFalse(search.isFinishing());

        input.setText("小");
        // One character matches both names that contain it, and the no-result row goes away.
        ApiRule.idleUntil("matches", () -> ApiRule.texts(root).contains("农场小镇\n跑酷小子\n"));
        assertFalse(ApiRule.texts(root).contains(noResult));
        withText(root, "跑酷小子").performClick();
        // Tapping a match finishes the search screen and opens the results for that name.
        assertTrue(search.isFinishing());
        assertStarted(search, SearchResultActivity.class, "跑酷小子");
    }

    @Test
    public void aNewKeywordWhileOneIsTypedKeepsTheKeywordPanel() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        controller.get().<EditText>findViewById(R.id.input_app_name).setText("象棋");
        shadowOf(Looper.getMainLooper()).idle();
        controller.newIntent(new Intent().putExtra("Keyword", "小"));
        shadowOf(Looper.getMainLooper()).idle();
        // A new keyword that arrives while text is typed leaves the keyword panel in place.
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.pannel) instanceof KeywordFragment);
    }

    @Test
    public void searchShowsGamesOrTheEmptyViewAndTakesANewKeyword() throws Exception {
        ActivityController<SearchResultActivity> controller =
                Robolectric.buildActivity(SearchResultActivity.class, searchFromScreen("休闲")).setup();
        SearchResultActivity results = controller.get();
        View root = results.getWindow().getDecorView();
        // Results show each game's name, downloads, tags and download button.
        ApiRule.idleUntil("results", () -> ApiRule.texts(root).contains("农场小镇\n5600次下载\n休闲 · 经营\n下载\n钓鱼达人\n"));

        // the top bar goes back to the search screen with the keyword; searching there comes back to this screen
        results.findViewById(R.id.top_bar_search).performClick();
        // The top bar carries the current keyword back to a new search screen.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, assertStarted(results, SearchActivity.class, "休闲")).setup().get();
        EditText input = search.findViewById(R.id.input_app_name);
        input.setText("象棋");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ActivityInfo info = results.getPackageManager().getActivityInfo(new ComponentName(results, SearchResultActivity.class), 0);
        // The results screen is singleTop, so a new search reaches the open results screen through
        // newIntent, which controller.newIntent models here.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        controller.newIntent(assertStarted(search, SearchResultActivity.class, "象棋"));
        View empty = results.findViewById(R.id.empty_view);
        ApiRule.idleUntil("the empty view", () -> empty.getVisibility() == View.VISIBLE);
        assertFalse(ApiRule.texts(root).contains("农场小镇"));
        // The keyword label shows the new search.
        assertEquals("象棋", ((TextView) results.findViewById(R.id.keyword)).getText().toString());
    }

    @Test
    public void resultRowOpensDetailAndDownloads() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("Keyword", "农场");
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        View root = results.getWindow().getDecorView();
        ApiRule.idleUntil("the row", () -> ApiRule.texts(root).contains("农场小镇\n5600次下载"));
        // The first laid-out row is the farm game.
        View row = ((RefreshMoreLayout) results.findViewById(R.id.refresh_more_layout)).getRecyclerView().getChildAt(0);
        row.findViewById(R.id.detail).performClick();
        // The detail view opens the game with id 103.
        assertEquals("103", shadowOf(results).getNextStartedActivity().getStringExtra("GameId"));

        row.findViewById(R.id.download).performClick();
        // not on Wi-Fi: the download starts once the alert is confirmed
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView downloading = row.findViewById(R.id.downloading);
        assertEquals(View.VISIBLE, downloading.getVisibility());
        // While downloading, the row shows its progress in percent.
        assertTrue(downloading.getText().toString().endsWith("%"));
        // the finished file prompts its install by itself, then the row's button installs it
        Intent[] prompt = new Intent[1];
        // The one-element array lets the lambda keep the intent it consumed.
        ApiRule.idleUntil("the install prompt", () -> (prompt[0] = shadowOf(results).getNextStartedActivity()) != null);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // the screen polls once a second
        ApiRule.idleUntil("the finished row", () -> row.findViewById(R.id.download).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.download).performClick();
        Intent install = shadowOf(results).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install button opens the same file the prompt opened.
        assertEquals(prompt[0].getData(), install.getData());
        assertTrue(install.getData().getPath().endsWith(".apk"));

        // the same keyword again: the list reloads and shows the download the stand-in counted
        shadowOf(results).clickMenuItem(R.id.search);
        // Searching the same keyword again reloads the list, and the count has gone from 5600 to
        // 5601.
        ApiRule.idleUntil("the new count", () -> ApiRule.texts(root).contains("农场小镇\n5601次下载"));
    }

    @Test
    public void historyShowsTheFiveNewestSearchesOnceEach() {
        // Six searches are made, oldest first.
        for (String keyword : Arrays.asList("快乐", "数字", "农场", "钓鱼", "跑酷", "拼图")) {
            searchFromScreen(keyword);
        }
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ApiRule.idleUntil("the history", () -> !rows(search, R.id.search_history_layout).isEmpty());
        // Only the five newest are shown, newest first; the first search has dropped out.
        assertEquals(Arrays.asList("拼图", "跑酷", "钓鱼", "农场", "数字"), rows(search, R.id.search_history_layout));

        // a history row searches its keyword again, which moves it to the front without a second row
        ((ViewGroup) search.findViewById(R.id.search_history_layout)).getChildAt(3).performClick();
        assertStarted(search, SearchResultActivity.class, "农场");
        // The stored history is polled until the keyword is on top.
        ApiRule.idleUntil("the history", () -> SearchHistoryControl.readSearchHistory(1).contains("农场"));
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ApiRule.idleUntil("the history", () -> !rows(again, R.id.search_history_layout).isEmpty());
        // The keyword moves to the front and is not listed twice, and there are still five rows.
        assertEquals(Arrays.asList("农场", "拼图", "跑酷", "钓鱼", "数字"), rows(again, R.id.search_history_layout));
    }

    @Test
    public void anEmptyKeywordShowsTheToastAndSearchesNothing() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = search.findViewById(R.id.input_app_name);
        // A keyword of spaces only counts as empty.
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(search.getString(R.string.pls_input_app_name), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        input.setText("");
        // The menu's search item gets the same check as the keyboard's search key.
        shadowOf(search).clickMenuItem(R.id.search);
        assertEquals(search.getString(R.string.pls_input_app_name), ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        assertNull(shadowOf(search).getNextStartedActivity());
        // Nothing is started and no history is written.
        assertTrue(SearchHistoryControl.readSearchHistory(5).isEmpty());
    }

    /**
     * Takes the next started intent, so each call uses one up. Pass null as the keyword for a
     * start without one.
     */
    private static Intent assertStarted(Activity from, Class<?> screen, String keyword) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(keyword, next.getStringExtra("Keyword"));
        return next;
    }

    /** Types the keyword into a new search screen and presses the keyboard's search key; the results screen's intent. */
    private static Intent searchFromScreen(String keyword) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText input = search.findViewById(R.id.input_app_name);
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with a keyword finishes the search screen.
        assertTrue(search.isFinishing());
        ApiRule.idleUntil("the history", () -> SearchHistoryControl.readSearchHistory(1).contains(keyword));
        return assertStarted(search, SearchResultActivity.class, keyword);
    }

    /**
     * Every child of the layout must be a TextView.
     */
    private static List<String> rows(Activity activity, int layout) {
        ViewGroup group = activity.findViewById(layout);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Searches depth-first in child order and returns the first view whose text equals the given
     * one, or null if none does. contentEquals compares styled text by its characters.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
