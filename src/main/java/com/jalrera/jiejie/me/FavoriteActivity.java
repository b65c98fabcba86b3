/*
 * Lists the user's collected games in a RefreshMoreLayout fed by MyAdapter from one
 * "Game/getUserCollectionGames" request. When there are none, it lists a header, a label and
 * suggested games instead. While the activity is started, the download manager polls download
 * progress, and the callback copies it into each row's GameData. It then redraws only the changed
 * span with the download-status payload, so rows refresh their status views without rebinding
 * content or listeners. Row buttons open details, start, install, pause or resume downloads, and
 * open the game. On collected games only, a button also removes the favourite through the server
 * and drops the row.
 */
package com.jalrera.jiejie.me;

import android.app.DownloadManager;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieDownloadCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.UninstalledDialogFragment;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.dialog.DialogOfConfirmDelete;
import com.jalrera.jiejie.dialog.DialogUtil;
import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.jiejie.me.data.FavoriteData;
import com.jalrera.library.DLog;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.AppUtil;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

public class FavoriteActivity extends JieJieActivity {
    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout     mRefreshMoreLayout;
    /**
     * Created once in onCreate; the same instance serves status polling, starting downloads from a
     * row and pausing or resuming them.
     */
    private JieJieDownloadManager mDownloadManager;
    private MyAdapter             mAdapter;

    public static void show(Context context) {
        IntentUtil.startActivity(context, FavoriteActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        mDownloadManager = new JieJieDownloadManager(this);
        JieJieParams params = new JieJieParams("Game", "getUserCollectionGames");
        mAdapter = new MyAdapter(getTaskStarter(), "https://api.example/", params);
        // The adapter must be attached here, before onStart calls start() on the layout, and
        // mAdapter must be set before polling begins because the polling callback reads
        // mAdapter.getItems().
        mRefreshMoreLayout.setAdapter(mAdapter);
    }

    /**
     * Polling is started on every start and stopped in onStop, so download status is queried only
     * while the activity is started; MyAdapter.onChanged also restarts it after each load.
     */
    @Override
    public void onStart() {
        super.onStart();
        mRefreshMoreLayout.start();
        startPollingQuery();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPollingQuery();
    }

    private void startPollingQuery() {
        mDownloadManager.startPollingQuery(getInnerHandler(), getTaskStarter(), new JieJieDownloadCallback() {
            @Override
            public void handleDownloadList(List<DownloadItem> downloadList) {
                // begin and end track the lowest and highest positions whose GameData changed;
                // with no change they stay at MAX_VALUE and -1, so the check below fails. E.g.
                // changes at positions 2 and 5 give begin 2, end 5 and a range of 5 - 2 + 1 = 4
                // rows, with the unchanged 3 and 4 included.
                int begin = Integer.MAX_VALUE;
                int end = -1;
                // i counts every item, head and label rows too, so it always equals the adapter
                // position of the current item.
                int i = 0;
                List<Item> itemList = mAdapter.getItems();
                for (Item item : itemList) {
                    if (item.type == ItemType.gameItem) {
                        GameData game = (GameData) item.value;
                        // status -2 means the game is installed
                        game.beforeCopyStatus = game.status != GameData.STATUS_UNDOWNLOAD_INSTALLED;
                        // A true result marks this position for the redraw range.
                        if (game.copyDownloadItemList(downloadList)) {
                            begin = Math.min(begin, i);
                            end = Math.max(end, i);
                        }
                        game.afterCopyStatus = game.status == GameData.STATUS_UNDOWNLOAD_INSTALLED;
                        // Both flags true means the game was not installed before this copy and is
                        // installed after it, so the prompt below fires on that transition and not
                        // on later polls while the status stays installed.
                        if (game.beforeCopyStatus && game.afterCopyStatus) {
                            // Drops the last dot-separated segment of GamePackageName, e.g.
                            // "a.b.c" becomes "a.b", and checks whether that package is on the
                            // device.
                            String packageName = game.GamePackageName.substring(0, game.GamePackageName.lastIndexOf("."));
                            if (AppUtil.isAppInstalled(getApplicationContext(), packageName)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("packageName", packageName);
                                UninstalledDialogFragment.show(getSupportFragmentManager(), bundle);
                            }
                        }
                    }
                    i++;
                }
                if (begin <= end) {
                    // Passing the payload makes showPop take its partial path, which refreshes
                    // only the download status views of the rows in range.
                    mAdapter.notifyItemRangeChanged(begin, end - begin + 1, GameData.PAYLOAD_DOWNLOAD_STATUS);
                }
            }
        });
    }

    private void stopPollingQuery() {
        mDownloadManager.stopPollingQuery(getInnerHandler(), getTaskStarter());
    }

    /**
     * Asks the server to drop gameId from the favourites. position is the adapter position taken
     * when the delete was confirmed. On success that item is removed from the adapter's list and
     * animated out if rows remain. If none remain, the whole list is refreshed, so a new load can
     * build the header, label and suggestions layout.
     */
    private void cancelFavorite(String gameId, final int position) {
        JieJieParams params = new JieJieParams("Game", "removeCollect");
        params.put("GameId", gameId);
        getTaskStarter().startTaskWithDialog("https://api.example/", params, new JieJieCallback<JsonVoid>() {
            // Cached results are only logged; the list changes only on a live success.
            @Override
            public void previewCache(JsonVoid resultData) {
                DLog.log("不会跑这里来了吧");
            }

            @Override
            public void success(JsonVoid resultData, @Nullable String info) {
                mAdapter.getItems().remove(position);
                DLog.log("mAdapter.getItems().size() = " + mAdapter.getItems().size());
                if (mAdapter.getItems().size() > 0) {
                    mAdapter.notifyItemRemoved(position);
                } else {
                    mRefreshMoreLayout.refresh();
                }
            }
        });
    }

    // config adapter

    enum ItemType {
        /**
         * Each row kind carries its layout, and that layout id doubles as the view type:
         * getItemViewTypeSimply returns it and onCreateViewHolderSimply inflates the view type
         * directly, so two kinds must not share a layout.
         */
        head(R.layout.favorite_list_head),
        label(R.layout.favorite_list_label),
        gameItem(R.layout.main_item_pop);


        @LayoutRes
        final int layoutRes;

        ItemType(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }


    /**
     * One adapter row; value holds the GameData for gameItem rows and is null for head and label
     * rows.
     */
    static class Item {
        ItemType type;
        Object   value;

        Item(ItemType type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Loads the favourites through JieJieAdapter with the params built in onCreate; hasMore always
     * returns false, so the result is treated as a single page.
     */
    private class MyAdapter extends JieJieAdapter<FavoriteData, Item> {
        MyAdapter(TaskStarter taskStarter, String hostUrl, HttpParams params) {
            super(taskStarter, hostUrl, params);
        }

        /**
         * Restarts polling after each load so newly loaded games get their download status right
         * away, but only while started: a load that ends after onStop leaves it to onStart.
         */
        @Override
        protected void onChanged(List<Item> newItemList, boolean cache) {
            super.onChanged(newItemList, cache);
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                startPollingQuery();
            }
        }

        @Override
        protected int getItemViewTypeSimply(int position) {
            return getItem(position).type.layoutRes;
        }

        @Override
        protected List<Item> convertRawDataToList(FavoriteData result) {
            ArrayList<Item> items = new ArrayList<Item>();
            // CollectCount above zero selects the favourites list. Otherwise the rows are the
            // header, the label and the suggestions; when SuggestList is null or empty, only the
            // two fixed rows remain.
            if (result.CollectCount > 0) {
                DLog.log("sssss");
                for (GameData gameData : result.CollectList) {
                    items.add(new Item(ItemType.gameItem, gameData));
                }

            } else {
                items.add(new Item(ItemType.head,null));
                items.add(new Item(ItemType.label,null));
                if (!CollectionUtil.isEmpty(result.SuggestList)) {
                    for (GameData gameData : result.SuggestList) {
                        items.add(new Item(ItemType.gameItem, gameData));
                    }
                }
            }
            return items;
        }

        @Override
        protected boolean hasMore(FavoriteData result, List<Item> itemList, int start, int pageSize) {
            return false;
        }

        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(ViewGroup parent, int viewType) {
            // viewType is a layout id (see ItemType), so it is inflated as is.
            View view = getLayoutInflater().inflate(viewType, parent, false);

            return new ViewByIdHolder(view);
        }

        @Override
        protected void onBindViewHolderSimply(final ViewByIdHolder holder, int position, boolean performance, List<Object> payloads) {
            Item item = getItem(position);
            // Only game rows bind data; head and label rows keep their layouts unchanged.
            switch (item.type) {
                case gameItem:
                    showPop(holder, item, position, performance, payloads);
                    break;
            }
        }

        private void showPop(final ViewByIdHolder holder, Item item, int position, boolean performance, List<Object> payloads) {
            final GameData data = (GameData) item.value;
            final View view = holder.itemView;
            // Download status is redrawn on every bind. Content and listeners below are set only
            // on full binds, when the download-status payload is absent, so the frequent polling
            // redraws stay light.
            data.showDownloadStatus(view);

            if (!CollectionUtil.contains(payloads, GameData.PAYLOAD_DOWNLOAD_STATUS)) {
                data.showContent(null, view);

                view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameDetailActivity.show(FavoriteActivity.this, data.GameId);
                    }
                });
                view.findViewById(R.id.detail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameDetailActivity.show(FavoriteActivity.this, data.GameId);
                    }
                });
                // data.status is read at click time, not bind time: a finished download installs
                // from data.path, and any other status starts the download through
                // DialogUtil.runOnWifiOrAlert.
                view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // status 8: download finished, ready to install
                        if (data.status == DownloadManager.STATUS_SUCCESSFUL) {
                            AppUtil.installApp(v.getContext(), data.path);
                        } else {
                            DialogUtil.runOnWifiOrAlert(v.getContext(), new Runnable() {
                                @Override
                                public void run() {
                                    if (data.download(v.getContext(), mDownloadManager)) {
                                        // holder.getAdapterPosition() gives the row's current
                                        // position, which can differ from the bound position after
                                        // rows above it were removed.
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
                        // status 4: paused, status 2: running
                        if (data.status == DownloadManager.STATUS_PAUSED) {
                            // The status is flipped locally before calling the manager, so the
                            // payload redraw below shows the new state at once instead of waiting
                            // for the next poll.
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

                // Rows are recycled, so the delete button is hidden on every full bind. It is
                // shown again only when the first item is not the header, that is, when the list
                // holds collected games rather than suggestions.
                view.findViewById(R.id.delete_favorite).setVisibility(View.GONE);
                if (mAdapter.getItem(0).type != ItemType.head) {
                    Button btnDeleteFavo = (Button) view.findViewById(R.id.delete_favorite);
                    btnDeleteFavo.setVisibility(View.VISIBLE);
                    btnDeleteFavo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final DialogOfConfirmDelete dialog = new DialogOfConfirmDelete(FavoriteActivity.this);
                            dialog.show();
                            dialog.setTitle(getString(R.string.delete_confirm));
                            dialog.setContent(getString(R.string.delete_confirm_favorite));
                            dialog.setCancelClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setConfirmClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // The row's current position is passed so the removal in
                                    // cancelFavorite follows any shifts since this row was bound.
                                    cancelFavorite(data.GameId, holder.getAdapterPosition());

                                }
                            });
                        }
                    });
                }
            }
        }
    }
}
