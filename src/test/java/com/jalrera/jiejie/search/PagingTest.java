package com.jalrera.jiejie.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.Ui;
import com.jalrera.library.more.RefreshMoreLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.Collectors;

/** A list asks for its next page only while the total it was told is more than the rows it asked for. */
@RunWith(RobolectricTestRunner.class)
public class PagingTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void categoriesTopicsAndATopicsGamesPageUntilTheTotal() throws Exception {
        api.server.publish("1", "1", 18);
        api.server.publish("2", "1", 1);
        for (int i = 3; i <= 11; i++) {
            api.server.publish("2", "t" + i, 1);
        }
        // 20 puzzle games, 10 a page: two pages, and no third
        Bundle args = new Bundle();
        args.putString("subjectId", "1");
        GameClassificationActivity.show(RuntimeEnvironment.getApplication(), args);
        assertPages(Ui.follow(), "Game/getCategoryAndGames", 20, "[1, 2]");
        // 11 topics, 10 a page
        AllSubjectActivity.show(RuntimeEnvironment.getApplication());
        assertPages(Ui.follow(), "GameTopic/getList", 11, "[1, 2]");
        // 21 games, 20 a page, under one header
        SubjectDetailActivity.show(RuntimeEnvironment.getApplication(), "1");
        assertPages(Ui.follow(), "GameTopic/getDetail", 22, "[1, 2]");
    }

    /** Scrolls the list to its end until it asks for no further page; checks its rows and the pages asked for. */
    private void assertPages(Activity screen, String route, int rows, String pages) {
        ApiRule.idleUntil("the first page", () -> list(screen) != null && list(screen).getAdapter().getItemCount() > 0);
        RecyclerView list = list(screen);
        JieJieAdapter<?, ?> adapter = (JieJieAdapter<?, ?>) list.getAdapter();
        for (int page = 1; ; page++) {
            int shown = adapter.getItemCount();
            list.scrollToPosition(shown - 1);
            shadowOf(Looper.getMainLooper()).idle();
            if (adapter.getParams().get("Page").equals(String.valueOf(page))) {
                break;
            }
            ApiRule.idleUntil("the page after row " + shown, () -> adapter.getItemCount() > shown);
        }
        assertEquals(rows, adapter.getItemCount());
        assertEquals(pages, api.server.requests(route).stream().filter(p -> p.containsKey("Page"))
                .map(p -> p.get("Page")).collect(Collectors.toList()).toString());
    }

    /** The first (for categories: the shown) list of the screen. */
    private static RecyclerView list(Activity screen) {
        RefreshMoreLayout layout = (RefreshMoreLayout) screen.findViewById(R.id.refresh_more_layout);
        return layout == null ? null : layout.getRecyclerView();
    }
}
