/*
 * Shows one game's detail page, loaded once through the RefreshMoreLayout adapter and flattened
 * into typed rows: head, covers, section labels and game rows. While the activity is started,
 * JieJieDownloadManager polls download progress, and the callback copies it into each GameData row
 * and redraws only the download buttons through the PAYLOAD_DOWNLOAD_STATUS payload. Button clicks
 * read the row's current status to install, download after a network check, pause, resume or open
 * the app. Collecting goes through LoginActivity, and the RESULT_OK handler toggles the collected
 * state on the server and in the head row.
 */
package com.jalrera.jiejie.game;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieDownloadCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.dialog.DialogUtil;
import com.jalrera.jiejie.game.data.GameInfoData;
import com.jalrera.jiejie.game.data.UrlData;
import com.jalrera.jiejie.user.LoginActivity;
import com.jalrera.library.HandleActivityResultOK;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.AppUtil;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.util.ViewUtil;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * One game (Game/info): its head with download and collect buttons, covers, then similar and
 * popular games. Download state is polled while the screen is started.
 */
public class GameDetailActivity extends JieJieActivity {
    /**
     * Key of the game id in the start bundle, read back in onCreate.
     */
    private static final String EXTRA_GAME_ID = "GameId";
    /**
     * Request code that LoginActivity returns with; the matching HandleActivityResultOK method
     * performs the collect toggle.
     */
    private static final int REQUEST_COLLECT_LOGIN = 1;

    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;
    /**
     * Kept across recreation, so onCreate reads the intent extra only on a fresh start.
     */
    @SaveState
    private String mGameId;
    private MyAdapter mAdapter;
    private JieJieDownloadManager mDownloadManager;

    /**
     * IntentUtil starts it in a new task when context is not an activity (push clicks).
     */
    public static void show(Context context, String gameId) {
        // The id travels as a string extra under EXTRA_GAME_ID, which onCreate reads.
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_GAME_ID, gameId);
        IntentUtil.startActivity(context, GameDetailActivity.class, bundle);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_detail);
        // Built before the adapter and before onStart, since polling and download clicks both use
        // it.
        mDownloadManager = new JieJieDownloadManager(this);
        // On recreation mGameId already holds the saved value, so the intent is not read again.
        if (savedInstanceState == null) {
            mGameId = getIntent().getStringExtra(EXTRA_GAME_ID);
        }
        JieJieParams params = new JieJieParams("Game", "info");
        params.put("GameId", mGameId);
        // The request carries only GameId; the adapter sends it when mRefreshMoreLayout.start is
        // called in onStart.
        mAdapter = new MyAdapter(getTaskStarter(), "https://api.gamebox.example/", params);
        mRefreshMoreLayout.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads on each start; polling starts here and stops in onStop, so it runs only while the
        // screen is visible.
        mRefreshMoreLayout.start();
        startPollingQuery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must use the same handler and starter as startPollingQuery so the running poll is the
        // one that stops.
        mDownloadManager.stopPollingQuery(getInnerHandler(), getTaskStarter());
    }

    private void startPollingQuery() {
        // Called again from onChanged after each load, so rows that have just arrived also receive
        // download state.
        mDownloadManager.startPollingQuery(getInnerHandler(), getTaskStarter(), new JieJieDownloadCallback() {
            @Override
            public void handleDownloadList(@NonNull List<DownloadItem> downloadList) {
                List<Item> items = mAdapter.getItems();
                // Only head and game rows hold a GameData; each changed row is redrawn with the
                // payload, so the whole row is not rebound.
                for (int i = 0; i < items.size(); i++) {
                    Object value = items.get(i).value;
                    // The head's GameInfoData is a GameData too, so its download button is updated
                    // by the same path.
                    if (value instanceof GameData && ((GameData) value).copyDownloadItemList(downloadList)) {
                        mAdapter.notifyItemChanged(i, GameData.PAYLOAD_DOWNLOAD_STATUS);
                    }
                }
            }
        });
    }

    /**
     * Collects the game, or removes it from the favourites when already collected.
     */
    @HandleActivityResultOK(REQUEST_COLLECT_LOGIN)
    public void handleCollectLogin(Intent data) {
        // Row 0 is always the head built by convertRawDataToList, so the value here is the loaded
        // GameInfoData.
        final GameInfoData info = (GameInfoData) mAdapter.getItem(0).value;
        // Chooses the action from the current flag: a collected game is removed, otherwise it is
        // collected.
        JieJieParams params = new JieJieParams("Game", info.IsCollect ? "removeCollect" : "collect");
        params.put("GameId", info.GameId);
        getTaskStarter().startTaskWithDialog("https://api.gamebox.example/", params, new JieJieCallbackNoResult() {
            @Override
            public void success(JsonVoid resultData, @Nullable String message) {
                // Flipped only after the server confirms; a failed call leaves the flag and button
                // text unchanged.
                info.IsCollect = !info.IsCollect;
                // Full rebind with no payload, so the head redraws its collect text from the new
                // flag.
                mAdapter.notifyItemChanged(0);
            }
        });
    }

    /**
     * Each row kind maps to its layout; the layout id also serves as the RecyclerView view type.
     */
    enum ItemType {
        head(R.layout.game_detail_head),
        covers(R.layout.game_detail_covers),
        label(R.layout.game_detail_label),
        game(R.layout.main_item_pop);

        @LayoutRes
        final int layoutRes;

        ItemType(@LayoutRes int layoutRes) {
            // The layout id is stored per kind so view type and inflation need no separate lookup.
            this.layoutRes = layoutRes;
        }
    }

    /**
     * value: the GameInfoData (head), its covers, a label string resource, or a GameData.
     */
    static class Item {
        /**
         * Decides both the layout and which cast onBindViewHolderSimply applies to value.
         */
        ItemType type;
        Object value;

        Item(ItemType type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Loads a single page and turns the GameInfoData response into typed rows.
     */
    private class MyAdapter extends JieJieAdapter<GameInfoData, Item> {
        MyAdapter(TaskStarter taskStarter, String url, HttpParams params) {
            super(taskStarter, url, params);
        }

        @Override
        protected void onChanged(List<Item> newItemList, boolean cache) {
            // Super stores the new rows before the title and polling read them.
            super.onChanged(newItemList, cache);
            // Row 0 is the head, and its GameInfoData supplies the page title.
            if (!newItemList.isEmpty()) {
                setTitle(((GameData) newItemList.get(0).value).GameTitle);
            }
            // Restarts polling so download state reaches the rows of this load.
            startPollingQuery();
        }

        @Override
        protected List<Item> convertRawDataToList(GameInfoData data) {
            // Rows are built in display order, for example 2 covers, 3 similar and no popular
            // games give head, covers, label, game, game, game.
            List<Item> items = new ArrayList<>();
            items.add(new Item(ItemType.head, data));
            // Empty or null cover lists add no covers row.
            if (!CollectionUtil.isEmpty(data.CoverList)) {
                items.add(new Item(ItemType.covers, data.CoverList));
            }
            // Each section gets its label row only when it has games.
            addGames(items, R.string.game_detail_similar, data.SimilarGames);
            addGames(items, R.string.game_detail_popular, data.PopularGames);
            return items;
        }

        private void addGames(List<Item> items, int label, List<GameData> games) {
            if (!CollectionUtil.isEmpty(games)) {
                // The label is stored as a string resource id; the label case of
                // onBindViewHolderSimply sets it as an Integer.
                items.add(new Item(ItemType.label, label));
                for (GameData game : games) {
                    items.add(new Item(ItemType.game, game));
                }
            }
        }

        @Override
        protected boolean hasMore(GameInfoData data, List<Item> items, int start, int count) {
            // The whole detail comes in one response, so no further page is requested.
            return false;
        }

        @Override
        protected int getItemViewTypeSimply(int position) {
            // The row's layout id is returned as view type, and onCreateViewHolderSimply inflates
            // it directly.
            return getItem(position).type.layoutRes;
        }

        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(ViewGroup parent, int viewType) {
            // viewType is a layout id from getItemViewTypeSimply, so it can be inflated as is.
            return new ViewByIdHolder(getLayoutInflater().inflate(viewType, parent, false));
        }

        @Override
        protected void onBindViewHolderSimply(ViewByIdHolder holder, int position, boolean performance, List<Object> payloads) {
            // payloads may hold PAYLOAD_DOWNLOAD_STATUS; then showGame redraws only the buttons
            // and the rest of the row is left as bound before.
            Item item = getItem(position);
            View view = holder.itemView;
            switch (item.type) {
                case head:
                    GameInfoData info = (GameInfoData) item.value;
                    // The info text and collect listener are set only on a full bind, which
                    // showGame signals by returning true.
                    if (showGame(holder, info, payloads)) {
                        ((TextView) view.findViewById(R.id.info)).setText(getString(R.string.game_detail_info,
                                info.VersionName, info.UpdateTime, info.Manufacturer, info.OtherInfo));
                        TextView collect = (TextView) view.findViewById(R.id.collect);
                        // The label follows IsCollect, which handleCollectLogin flips after a
                        // successful call.
                        collect.setText(info.IsCollect ? R.string.game_detail_uncollect : R.string.game_detail_collect);
                        collect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // LoginActivity is expected to come back with RESULT_OK, which
                                // reaches handleCollectLogin through the request code.
                                LoginActivity.showIfNotLogin(GameDetailActivity.this, REQUEST_COLLECT_LOGIN);
                            }
                        });
                    }
                    break;
                case covers:
                    // The covers row's value is always the game's CoverList of UrlData.
                    showCovers(holder, (List<UrlData>) item.value);
                    break;
                case label:
                    ((TextView) view).setText((Integer) item.value);
                    break;
                case game:
                    // Final so the click listener can open this game's detail.
                    final GameData game = (GameData) item.value;
                    if (showGame(holder, game, payloads)) {
                        // Opens another instance of this activity for the tapped game.
                        View.OnClickListener detail = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                show(v.getContext(), game.GameId);
                            }
                        };
                        view.findViewById(R.id.icon).setOnClickListener(detail);
                        view.findViewById(R.id.detail).setOnClickListener(detail);
                    }
                    break;
            }
        }

        private void showCovers(ViewByIdHolder holder, List<UrlData> covers) {
            // The layout's cover container gets one child per cover.
            ViewGroup list = (ViewGroup) holder.findViewById(R.id.cover_list);
            // Adds or removes children so their number matches the cover count before they are
            // filled by index.
            ViewUtil.resizeChildrenCount(list, covers.size(), R.layout.item_of_game_detail_cover);
            for (int i = 0; i < covers.size(); i++) {
                // Each image shows the placeholder until Glide has loaded its URL.
                Glide.with(GameDetailActivity.this).load(covers.get(i).Url)
                        .placeholder(R.drawable.img_default_rect).into((ImageView) list.getChildAt(i));
            }
        }

        /**
         * Returns false for a PAYLOAD_DOWNLOAD_STATUS update, which only redraws the buttons; the
         * listeners read the game's status when clicked.
         */
        private boolean showGame(final ViewByIdHolder holder, final GameData data, List<Object> payloads) {
            // The buttons are redrawn on every bind, including payload-only updates from polling
            // or clicks.
            View view = holder.itemView;
            data.showDownloadStatus(view);
            // A payload bind stops here, and the listeners set earlier stay, since they read
            // data.status when clicked.
            if (CollectionUtil.contains(payloads, GameData.PAYLOAD_DOWNLOAD_STATUS)) {
                return false;
            }
            data.showContent(null, view);
            view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A finished download is installed from its local path instead of downloading
                    // again.
                    if (data.status == DownloadManager.STATUS_SUCCESSFUL) {
                        AppUtil.installApp(v.getContext(), data.path);
                    } else {
                        // The download starts at once on Wi-Fi or after the user accepts mobile
                        // data.
                        DialogUtil.runOnWifiOrAlert(v.getContext(), new Runnable() {
                            @Override
                            public void run() {
                                // Redraws only when the download was started; the adapter position
                                // is read now because rows may have moved since binding.
                                if (data.download(v.getContext(), mDownloadManager)) {
                                    notifyItemChanged(holder.getAdapterPosition(), GameData.PAYLOAD_DOWNLOAD_STATUS);
                                }
                            }
                        });
                    }
                }
            });
            view.findViewById(R.id.downloading).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between paused and running, setting the status at once so the button
                    // flips before the next poll confirms it.
                    if (data.status == DownloadManager.STATUS_PAUSED) {
                        data.status = DownloadManager.STATUS_RUNNING;
                        mDownloadManager.resumeDownload(data.downloadId);
                    } else {
                        data.status = DownloadManager.STATUS_PAUSED;
                        mDownloadManager.pauseDownload(data.downloadId);
                    }
                    notifyItemChanged(holder.getAdapterPosition(), GameData.PAYLOAD_DOWNLOAD_STATUS);
                }
            });
            view.findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the installed game by its package name.
                    AppUtil.openApp(v.getContext(), data.GamePackageName);
                }
            });
            // True tells the caller to finish the full bind of the rest of the row.
            return true;
        }
    }
}
