/*
 * Lists the account's play history as pages of groups, where each group is one date on one device.
 * convertRawDataToList flattens each page into rows: the total-time head and, if the history is
 * empty, an empty row on the first page only, then a date row followed by its sessions for each
 * group. onStartLoad records the start of the page being loaded so the conversion knows whether it
 * is page 0, and hasMore compares the server's group count with the groups requested so far.
 */
package com.jalrera.jiejie.game;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.game.data.HistoryData;
import com.jalrera.jiejie.game.data.HistoryGameData;
import com.jalrera.jiejie.game.data.HistoryListData;
import com.jalrera.library.ViewById;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The full play history of every device of the account (Game/history): the total time, then one
 * group of sessions per date and device, a page of groups at a time.
 */
public class GameHistoryActivity extends JieJieActivity {
    /**
     * A page is counted in groups, not rows, so one page can yield many rows.
     */
    private static final int GROUPS_PER_PAGE = 10;

    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;

    public static void show(Context context) {
        IntentUtil.startActivity(context, GameHistoryActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_history);
        setTitle(R.string.game_history_title);
        JieJieParams params = new JieJieParams("Game", "history");
        // Loading starts at once in onCreate and no request parameters are needed beyond the
        // action.
        MyAdapter adapter = new MyAdapter(getTaskStarter(), "https://api.service.example/", params);
        // The adapter asks for this many groups per load; hasMore adds it to start.
        adapter.setItemCountPerPage(GROUPS_PER_PAGE);
        mRefreshMoreLayout.setAdapter(adapter);
        mRefreshMoreLayout.start();
    }

    /**
     * Each row kind maps to its layout, which is also used as the view type.
     */
    enum ItemType {
        head(R.layout.game_history_head),
        date(R.layout.game_history_date),
        item(R.layout.game_history_item),
        empty(R.layout.game_history_empty);

        @LayoutRes
        final int layoutRes;

        ItemType(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }

    /**
     * value: the HistoryListData (head), a HistoryGameData (date), a HistoryData (item) or null.
     */
    static class Item {
        ItemType type;
        Object value;

        /**
         * Callers pair each type with a matching value: HistoryListData, HistoryGameData,
         * HistoryData, or null for the empty row.
         */
        Item(ItemType type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    private class MyAdapter extends JieJieAdapter<HistoryListData, Item> {
        /**
         * First group of the page being loaded: the head and the empty row belong to page 0 only.
         */
        private int mLoadStart;

        MyAdapter(TaskStarter taskStarter, String url, HttpParams params) {
            super(taskStarter, url, params);
        }

        @Override
        protected void onStartLoad(int start, int count) {
            // Recorded before super starts the load, so the conversion of that page's response can
            // read it.
            mLoadStart = start;
            super.onStartLoad(start, count);
        }

        @Override
        protected List<Item> convertRawDataToList(HistoryListData data) {
            List<Item> items = new ArrayList<>();
            // Only the first page gets the head and the empty row; later pages add groups only.
            if (mLoadStart == 0) {
                items.add(new Item(ItemType.head, data));
                // The empty row appears only with the head, so a history with no groups shows the
                // total and the empty row.
                if (CollectionUtil.isEmpty(data.List)) {
                    items.add(new Item(ItemType.empty, null));
                }
            }
            // Rows follow the server order, for example 2 groups with 3 and 1 sessions give date,
            // item, item, item, date, item.
            if (data.List != null) {
                for (HistoryGameData group : data.List) {
                    items.add(new Item(ItemType.date, group));
                    // A group with no session list still shows its date row.
                    if (group.List != null) {
                        for (HistoryData history : group.List) {
                            items.add(new Item(ItemType.item, history));
                        }
                    }
                }
            }
            return items;
        }

        /**
         * Count is the number of groups (date and device) in the whole history.
         */
        @Override
        protected boolean hasMore(HistoryListData data, List<Item> items, int start, int count) {
            // Count holds all groups; with Count 25 and count 10, start 0 and 10 ask for more,
            // while start 20 gives 25 > 30, false.
            return data.Count > start + count;
        }

        @Override
        protected int getItemViewTypeSimply(int position) {
            // The layout id is the view type and is inflated directly below.
            return getItem(position).type.layoutRes;
        }

        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(ViewGroup parent, int viewType) {
            return new ViewByIdHolder(getLayoutInflater().inflate(viewType, parent, false));
        }

        @Override
        protected void onBindViewHolderSimply(ViewByIdHolder holder, int position, boolean performance, List<Object> payloads) {
            // The empty row has no case; its layout is shown as inflated.
            Item item = getItem(position);
            View view = holder.itemView;
            switch (item.type) {
                case head:
                    HistoryListData data = (HistoryListData) item.value;
                    ((TextView) view).setText(getString(R.string.game_history_total, data.TotalTime, data.TotalTimeUnit));
                    break;
                case date:
                    HistoryGameData group = (HistoryGameData) item.value;
                    ((TextView) view.findViewById(R.id.date)).setText(group.Date);
                    ((TextView) view.findViewById(R.id.device)).setText(group.DeviceName);
                    break;
                case item:
                    // Each session shows its title, start-to-end time and duration as given by the
                    // server.
                    HistoryData history = (HistoryData) item.value;
                    ((TextView) view.findViewById(R.id.title)).setText(history.GameTitle);
                    ((TextView) view.findViewById(R.id.time)).setText(getString(R.string.game_history_time,
                            history.StartTime, history.EndTime));
                    ((TextView) view.findViewById(R.id.duration)).setText(history.Duration);
                    break;
            }
        }
    }
}
