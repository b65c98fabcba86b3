/*
 * Lists the games of one category as a page inside GameClassificationActivity, and lets the user
 * download, pause, resume, install and open them. The category id arrives in the "subjectId"
 * argument and is sent as CategoryId. Loading starts whenever the page becomes visible. Each
 * converted page merges the current download list into its GameData objects. The host activity's
 * polling then feeds fresh download lists to mDownloadCallback, which is registered in
 * onViewCreated and removed in onDestroyView. The callback merges those lists and refreshes only
 * the changed rows, using the download-status payload. The casts in both methods require the host
 * to be a GameClassificationActivity.
 */
package com.jalrera.jiejie.search;

import android.app.DownloadManager;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.JieJieDownloadCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.UninstalledDialogFragment;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.dialog.DialogUtil;
import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.jiejie.search.data.GameClassData;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.AppUtil;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

public class GameClassFragment extends JieJieFragment {
    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;
    private MyAdapter mAdapter;
    @SaveState
    private String mSubjectId;
    /**
     * Created per view and shared by the click handlers, which start, pause and resume downloads,
     * and by convertRawDataToList, which reads the current downloads.
     */
    private JieJieDownloadManager mDownloadManager;

    enum ItemType {
        pop(R.layout.main_item_pop);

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

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_game_class, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDownloadManager = new JieJieDownloadManager(getContext());
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Same key that the host's ViewPagerAdapter.getItem writes the category Id under.
            mSubjectId = bundle.getString("subjectId");
            Log.e("subjectId@@", mSubjectId);
        }
        JieJieParams params = new JieJieParams("Game", "getCategoryAndGames") {
            @Override
            public void refresh() {
                super.refresh();
                put("PackageName", TextUtils.join(",", JieJieApplication.app().getInstalledPackages()));
            }
        };
        // Unlike PackageName, CategoryId is put once here and is not re-added on refresh.
        params.put("CategoryId", mSubjectId);
        mAdapter = new MyAdapter(getTaskStarter(), "https://api.games-portal.example/", params);
        //设置每页数据个数
        mAdapter.setItemCountPerPage(10);
        // No start call here; loading waits for onVisibleChanged so hidden pages in the pager do
        // not request data.
        mRefreshMoreLayout.setAdapter(mAdapter);

        GameClassificationActivity activity = (GameClassificationActivity) getActivity();
        activity.registerDownloadCallback(mDownloadCallback);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onVisibleChanged(boolean isVisibleToUser) {
        super.onVisibleChanged(isVisibleToUser);
        if (isVisibleToUser) {
            // Called on every change to visible, not only the first one.
            mRefreshMoreLayout.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        GameClassificationActivity activity = (GameClassificationActivity) getActivity();
        // Removing the callback stops polling results from reaching this adapter after its view is
        // gone.
        activity.unregisterDownloadCallback(mDownloadCallback);
    }

    private class MyAdapter extends JieJieAdapter<GameClassData, Item> {

        public MyAdapter(@NonNull TaskStarter starter, @NonNull String url, @NonNull HttpParams requestParams) {
            super(starter, url, requestParams);
        }

        @Override
        protected int getItemViewTypeSimply(int position) {
            return getItem(position).type.layoutRes;
        }

        @NonNull
        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater(null).inflate(viewType, parent, false);
            return new ViewByIdHolder(view);
        }

        @Override
        protected void onBindViewHolderSimply(@NonNull ViewByIdHolder holder, int position,
                                              boolean performance, @Nullable List<Object> payloads) {
            Item item = getItem(position);
            switch (item.type) {
                case pop:
                    showPop(holder, item, position, performance, payloads);
                    break;
            }
        }

        private void showPop(ViewByIdHolder holder, Item item, int position, boolean performance, List<Object> payloads) {
            final GameData data = (GameData) item.value;
            final View view = holder.itemView;
            // Runs on every bind, including partial rebinds, so the download state is always
            // current.
            data.showDownloadStatus(view);
            // A rebind carrying only the download-status payload skips the content and the
            // listeners, which were attached by an earlier full bind.
            if (!CollectionUtil.contains(payloads, GameData.PAYLOAD_DOWNLOAD_STATUS)) {
                //第一次需要bind游戏详情页按钮
                data.showContent(GameClassFragment.this, view);
                bindGameDetail(view, data);
                bindDownload(view, data, holder);
                bindDownloading(view, data, holder);
                bindOpen(view, data);
            }
        }

        private void bindGameDetail(View view, final GameData data) {
            // The icon and the detail button both open the same detail page.
            view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转到游戏详情页
                    GameDetailActivity.show(v.getContext(), data.GameId);
                }
            });
            view.findViewById(R.id.detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转到游戏详情页
                    GameDetailActivity.show(v.getContext(), data.GameId);
                }
            });
        }

        private void bindDownload(View view, final GameData data, final ViewByIdHolder holder) {
            view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A finished download installs the file at data.path; any other status hands
                    // the download to DialogUtil.runOnWifiOrAlert as a Runnable.
                    if (data.status == DownloadManager.STATUS_SUCCESSFUL) {
                        AppUtil.installApp(v.getContext(), data.path);
                    } else {
                        DialogUtil.runOnWifiOrAlert(v.getContext(), new Runnable() {
                            @Override
                            public void run() {
                                // The row is refreshed only when download returns true. The
                                // position is read at run time through getAdapterPosition, so it
                                // stays correct if rows have moved since bind.
                                if (data.download(v.getContext(), mDownloadManager)) {
                                    notifyItemChanged(holder.getAdapterPosition(), GameData.PAYLOAD_DOWNLOAD_STATUS);
                                }
                            }
                        });
                    }
                }
            });
        }

        private void bindDownloading(View view, final GameData data, final ViewByIdHolder holder) {
            view.findViewById(R.id.downloading).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between states: paused resumes, and any other status is paused. The
                    // local status is set before the manager call, so the immediate rebind shows
                    // the new state.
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
        }

        private void bindOpen(View view, final GameData data) {
            view.findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtil.openApp(v.getContext(), data.GamePackageName);
                }
            });
        }

        @Override
        @NonNull
        protected List<Item> convertRawDataToList(@NonNull GameClassData gameClassData) {
            List<Item> items = new ArrayList<>();
            // The current downloads are queried once per page and copied into every game, so rows
            // show existing progress on their first bind.
            List<DownloadItem> downloadItems = mDownloadManager.queryDownloadListNow(null, null);
            for (GameData gameData : gameClassData.GameList) {
                gameData.copyDownloadItemList(downloadItems);
                items.add(new Item(ItemType.pop, gameData));
            }
            return items;
        }

        @Override
        protected boolean hasMore(@NonNull GameClassData gameClassData, @NonNull List<Item> items, int start, int count) {
            // GameCount is the server total, e.g. 15 with start 10 and count 10 gives 15 > 20,
            // which is false, so no further page is requested.
            return gameClassData.GameCount > start + count;
        }
    }

    /**
     * Receives each polled download list from the host activity and merges it into every pop row's
     * GameData.
     */
    private JieJieDownloadCallback mDownloadCallback = new JieJieDownloadCallback() {
        @Override
        public void handleDownloadList(@NonNull List<DownloadItem> downloadItems) {
            // Only the span of changed rows is tracked. For example, changes at positions 2 and 5
            // notify from 2 with a count of 4, which also rebinds 3 and 4 with the status-only
            // payload.
            int minPosition = Integer.MAX_VALUE;
            int maxPosition = -1;
            int position = 0;
            List<Item> items = mAdapter.getItems();
            for (Item item : items) {
                if (item.type == ItemType.pop) {
                    GameData gameData = (GameData) item.value;
                    // The before and after flags are both true only when the status became
                    // STATUS_UNDOWNLOAD_INSTALLED during this merge, having been something else
                    // just before.
                    gameData.beforeCopyStatus = gameData.status != GameData.STATUS_UNDOWNLOAD_INSTALLED;
                    if (gameData.copyDownloadItemList(downloadItems)) {
                        minPosition = Math.min(minPosition, position);
                        maxPosition = Math.max(maxPosition, position);
                    }
                    gameData.afterCopyStatus = gameData.status == GameData.STATUS_UNDOWNLOAD_INSTALLED;
                    if (gameData.beforeCopyStatus && gameData.afterCopyStatus) {
                        //判断App是否安装
                        String packageName = gameData.GamePackageName.substring(0, gameData.GamePackageName.lastIndexOf("."));
                        if (AppUtil.isAppInstalled(getContext(), packageName)) {
                            //app是安装状态
                            Bundle bundle = new Bundle();
                            bundle.putString("packageName", packageName);
                            UninstalledDialogFragment.show(getFragmentManager(), bundle);
                        }
                    }
                }
                // Incremented for every item, not only pop rows, so position stays equal to the
                // adapter index.
                position++;
            }
            // True only if at least one row changed; otherwise min is still Integer.MAX_VALUE and
            // max is -1.
            if (minPosition <= maxPosition) {
                mAdapter.notifyItemRangeChanged(minPosition, maxPosition - minPosition + 1, GameData.PAYLOAD_DOWNLOAD_STATUS);
            }
        }
    };

}
