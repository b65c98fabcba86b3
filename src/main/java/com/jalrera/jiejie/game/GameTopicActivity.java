/*
 * Shows one game topic: a header with cover and description, then the topic's games, each with
 * download, pause/resume, install and open controls. MyAdapter loads the topic once by the TopicId
 * passed to show() and flattens it into a head row plus one row per game. While the screen is
 * started, the download manager polls and hands back the download list. Each game row copies its
 * status from that list, and the changed rows are rebound with the download-status payload. That
 * payload makes showItem redraw only the download controls instead of the whole row.
 */
package com.jalrera.jiejie.game;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieDownloadCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.dialog.DialogUtil;
import com.jalrera.jiejie.game.data.GameTopicData;
import com.jalrera.jiejie.game.data.GameTopicHeadData;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.AppUtil;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

public class GameTopicActivity extends JieJieActivity {

    private MyAdapter mAdapter;
    private JieJieDownloadManager mDownloadManager;
    @SaveState
    private String mGameTopicId;

    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;

    public static void show(Context context, String topicId) {
        Bundle bundle = new Bundle();
        bundle.putString("TopicId", topicId);
        IntentUtil.startActivity(context, GameTopicActivity.class, bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mRefreshMoreLayout.start();
        // Polling runs only between onStart and onStop, so the view and handler are live whenever
        // handleDownloadList updates rows.
        startPollingQuery();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPollingQuery();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_topic);
        mDownloadManager = new JieJieDownloadManager(this);
        if (savedInstanceState == null) {
            // Expects the "TopicId" extra put by show(); getExtras() must not be null here.
            mGameTopicId = getIntent().getExtras().getString("TopicId");
        }
        JieJieParams params = new JieJieParams("GameTopic", "info");
        params.put("TopicId", mGameTopicId);
        mAdapter = new MyAdapter(getTaskStarter(), "https://api.service.example/", params);
        mRefreshMoreLayout.setAdapter(mAdapter);
    }

    private void startPollingQuery() {
        mDownloadManager.startPollingQuery(getInnerHandler(), getTaskStarter(), new JieJieDownloadCallback() {
            @Override
            public void handleDownloadList(List<DownloadItem> downloadList) {
                // Track the range of items whose download state changed, then refresh it at once
                int firstChanged = Integer.MAX_VALUE;
                int lastChanged = -1;
                int position = 0;
                List<Item> itemList = mAdapter.getItems();
                for (Item item : itemList) {
                    if (item.type == ItemType.item) {
                        GameData data = (GameData) item.value;
                        if (data.copyDownloadItemList(downloadList)) {
                            firstChanged = Math.min(firstChanged, position);
                            lastChanged = Math.max(lastChanged, position);
                        }
                    }
                    position++;
                }
                if (firstChanged <= lastChanged) {
                    mAdapter.notifyItemRangeChanged(firstChanged, lastChanged - firstChanged + 1,
                            GameData.PAYLOAD_DOWNLOAD_STATUS);
                }
            }
        });
    }

    private void stopPollingQuery() {
        // Takes the same handler and task starter as startPollingQuery.
        mDownloadManager.stopPollingQuery(getInnerHandler(), getTaskStarter());
    }

    /**
     * Each row kind carries its layout, which also serves as the adapter's view type.
     */
    enum ItemType {
        head(R.layout.head_of_game_topic),
        item(R.layout.main_item_pop),
        ;
        @LayoutRes
        final int layoutRes;

        ItemType(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }

    static class Item {
        ItemType type;
        Object value;

        Item(ItemType type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    class MyAdapter extends JieJieAdapter<GameTopicData, Item> {

        public MyAdapter(TaskStarter taskStarter, String baseUrl, HttpParams baseParams) {
            super(taskStarter, baseUrl, baseParams);
        }

        @Override
        protected int getItemViewTypeSimply(int position) {
            return getItem(position).type.layoutRes;
        }

        @Override
        protected void onChanged(List<Item> newItemList, boolean cache) {
            super.onChanged(newItemList, cache);
            // Polling restarts whenever the list is replaced, so newly loaded game rows get their
            // download state without waiting for the next onStart.
            startPollingQuery();
        }

        @Override
        protected List<Item> convertRawDataToList(GameTopicData gameTopicData) {
            ArrayList<Item> result = new ArrayList<>();
            GameTopicHeadData headData = new GameTopicHeadData();
            headData.Title = gameTopicData.Title;
            headData.Cover = gameTopicData.Cover;
            headData.Description = gameTopicData.Description;
            // The header fields are copied into their own object so the head row does not hold the
            // whole response.
            result.add(new Item(ItemType.head, headData));
            if (!CollectionUtil.isEmpty(gameTopicData.GameList)) {
                for (GameData data : gameTopicData.GameList) {
                    result.add(new Item(ItemType.item, data));
                }
            }
            return result;
        }

        @Override
        protected boolean hasMore(GameTopicData content, List<Item> itemList,
                                  int start, int loadedCount) {
            // The topic arrives whole in one response, so paging never asks for more.
            return false;
        }

        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(viewType, parent, false);
            return new ViewByIdHolder(itemView);
        }

        @Override
        protected void onBindViewHolderSimply(ViewByIdHolder holder, int position,
                                              boolean performance, List<Object> payloads) {
            Item item = getItem(position);
            switch (item.type) {
                case head:
                    showHead(holder, item, position, performance, payloads);
                    break;
                case item:
                    showItem(holder, item, position, performance, payloads);
                    break;
            }
        }

        private void showItem(final ViewByIdHolder holder, Item item, int position,
                              boolean performance, List<Object> payloads) {
            final GameData data = (GameData) item.value;
            View view = holder.itemView;
            // Download status is drawn on every bind; the content and listeners below are set only
            // on a full bind, i.e. when the download-status payload is absent.
            data.showDownloadStatus(view);
            if (!CollectionUtil.contains(payloads, GameData.PAYLOAD_DOWNLOAD_STATUS)) {
                data.showContent(null, view);
                view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameDetailActivity.show(GameTopicActivity.this, data.GameId);
                    }
                });

                view.findViewById(R.id.detail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameDetailActivity.show(GameTopicActivity.this, data.GameId);
                    }
                });

                view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // A finished download installs from data.path; otherwise the download
                        // starts only on Wi-Fi or after the user accepts the alert from
                        // DialogUtil.
                        if (data.status == DownloadManager.STATUS_SUCCESSFUL) {
                            AppUtil.installApp(v.getContext(), data.path);
                        } else {
                            DialogUtil.runOnWifiOrAlert(v.getContext(), new Runnable() {
                                @Override
                                public void run() {
                                    if (data.download(v.getContext(), mDownloadManager)) {
                                        // The row is refreshed only when download() reports that
                                        // it started, at the row's current adapter position.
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
                        // Flips between paused and running locally and tells the manager, so the
                        // button changes at once instead of waiting for the next poll.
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
                        AppUtil.openApp(v.getContext(), data.GamePackageName);
                    }
                });
            }
        }

        private void showHead(ViewByIdHolder holder, Item item, int position,
                              boolean performance, List<Object> payloads) {
            GameTopicHeadData data = (GameTopicHeadData) item.value;
            View view = holder.itemView;
            ImageView cover = (ImageView) view.findViewById(R.id.cover);
            TextView tvDesc = (TextView) view.findViewById(R.id.desc);
            tvDesc.setText(data.Description);
            Glide.with(GameTopicActivity.this).load(data.Cover).into(cover);
        }
    }
}
