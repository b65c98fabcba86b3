/*
 * Shows one topic as an optional header with cover, title and description, followed by its games
 * as download rows, requested 20 at a time. Each response is flattened into typed Item rows, where
 * the row type also names the layout to inflate. The latest response is kept so the share menu can
 * build a link from the topic's title, description and first game icon. A polling callback merges
 * download state into the game rows and redraws only the changed range. Polling starts in onStart
 * or after each load, and stops in onStop.
 */
package com.jalrera.jiejie.search;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.JieJieDownloadCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.UninstalledDialogFragment;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.dialog.DialogUtil;
import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.jiejie.search.data.SubjectDetailData;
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

public class SubjectDetailActivity extends JieJieActivity {
    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;
    @SaveState
    private String mGameId;
    /**
     * Last response stored by convertRawDataToList; it is null until the first load, which share
     * checks.
     */
    private SubjectDetailData mData;
    private MyAdapter mAdapter;
    private JieJieDownloadManager mDownloadManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_game_class);
        mDownloadManager = new JieJieDownloadManager(getApplicationContext());
        mGameId = getIntent().getStringExtra("gameId");
        // Overriding refresh puts the installed packages, joined with commas, back into the params
        // on each refresh, so the server sees the current set rather than the one at creation.
        JieJieParams params = new JieJieParams("GameTopic", "getDetail") {
            @Override
            public void refresh() {
                super.refresh();
                put("PackageName", TextUtils.join(",", JieJieApplication.app().getInstalledPackages()));
            }
        };
        params.put("TopicId", mGameId);
        mAdapter = new MyAdapter(getTaskStarter(), "https://api.gamecenter.example/", params);
        // 20 games per page; hasMore compares the server's Count against this.
        mAdapter.setItemCountPerPage(20);
        mRefreshMoreLayout.setAdapter(mAdapter);
    }

    public static void show(Context context, String topicId) {
        Bundle bundle = new Bundle();
        // The topic id travels under the "gameId" key that onCreate reads.
        bundle.putString("gameId", topicId);
        IntentUtil.startActivity(context, SubjectDetailActivity.class, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_of_subject_detail_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                share();
                break;
            default:
                break;
        }
        // Share is handled above, yet every item, share included, still goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void share() {
        // Nothing is shared before the first response arrives or when it carries no topic.
        if (mData != null && mData.Topic != null) {
            UMWeb shareWeb = new UMWeb("https://m.gamecenter.example/share/game/topic.php?id=" + mData.Topic.TopicId);
            shareWeb.setTitle(mData.Topic.Title);//标题
            // The first game's icon is used as the thumbnail only when the topic has games.
            if (!CollectionUtil.isEmpty(mData.Game)) {
                shareWeb.setThumb(new UMImage(this, mData.Game.get(0).GameIconUrl));  //缩略图
            }
            shareWeb.setDescription(mData.Topic.Desc);//描述
            new ShareAction(this).setDisplayList(SHARE_MEDIA.QQ,
                    SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                    SHARE_MEDIA.QZONE).withMedia(shareWeb).setCallback(null).open();

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startPollingQuery();
        mRefreshMoreLayout.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPollingQuery();
    }

    private void startPollingQuery() {
        // Before the first load the adapter is empty, and onChanged starts polling instead.
        if (!mAdapter.isEmpty()) {
            mDownloadManager.startPollingQuery(getInnerHandler(), getTaskStarter(),
                    new JieJieDownloadCallback() {
                        @Override
                        public void handleDownloadList(List<DownloadItem> downloadList) {
                            int begin = Integer.MAX_VALUE;
                            int end = -1;
                            int position = 0;

                            List<Item> itemList = mAdapter.getItems();
                            for (Item item : itemList) {
                                // Only game rows carry download state. The header row is skipped
                                // but still counted, so position stays equal to the adapter index.
                                if (item.type == ItemType.pop) {
                                    GameData gameItem = (GameData) item.value;
                                    // before is true when the game was not yet installed and after
                                    // is true when it now is. Both true means this poll moved the
                                    // game into the installed state. An uninstall dialog is then
                                    // offered for its package name minus the last dot-separated
                                    // part.
                                    gameItem.beforeCopyStatus = gameItem.status != GameData.STATUS_UNDOWNLOAD_INSTALLED;
                                    if (gameItem.copyDownloadItemList(downloadList)) {
                                        begin = Math.min(begin, position);
                                        end = Math.max(end, position);
                                    }
                                    gameItem.afterCopyStatus = gameItem.status == GameData.STATUS_UNDOWNLOAD_INSTALLED;
                                    if (gameItem.beforeCopyStatus && gameItem.afterCopyStatus) {
                                        String packageName = gameItem.GamePackageName.substring(0, gameItem.GamePackageName.lastIndexOf("."));
                                        if (AppUtil.isAppInstalled(getApplicationContext(),packageName)) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("packageName", packageName);
                                            UninstalledDialogFragment.show(getSupportFragmentManager(), bundle);
                                        }
                                    }
                                }
                                ++position;
                            }
                            // For changed rows 1 and 3 this redraws 3 rows starting at 1; with no
                            // change, end stays -1 and nothing is redrawn.
                            if (begin <= end) {
                                mAdapter.notifyItemRangeChanged(begin, end - begin + 1, GameData.PAYLOAD_DOWNLOAD_STATUS);
                            }
                        }
                    });
        }
    }

    private void stopPollingQuery() {
        mDownloadManager.stopPollingQuery(getInnerHandler(), getTaskStarter());
    }

    /**
     * Each row type carries its layout, which doubles as the adapter view type.
     */
    enum ItemType {
        headImage(R.layout.main_game_subject_item1),
        pop(R.layout.main_item_pop);
        @LayoutRes
        final int layoutRes;

        ItemType(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
        }
    }

    /**
     * value is a SubjectDetailData.TopicDetailData for headImage and a GameData for pop; the bind
     * methods cast by type.
     */
    static class Item {
        ItemType type;
        Object value;

        Item(ItemType type, Object value) {
            this.type = type;
            this.value = value;

        }
    }

    /**
     * Turns each topic response into Item rows and binds them by type.
     */
    private class MyAdapter extends JieJieAdapter<SubjectDetailData, Item> {
        public MyAdapter(TaskStarter taskStarter, String host, HttpParams params) {
            super(taskStarter, host, params);
        }

        @Override
        protected int getItemViewTypeSimply(int position) {
            // Returning the layout id as the view type lets onCreateViewHolderSimply inflate
            // viewType directly.
            return getItem(position).type.layoutRes;
        }

        @Override
        protected void onChanged(List<Item> items, boolean isCache) {
            super.onChanged(items, isCache);
            // Polling starts after every load, with no lifecycle check.
            startPollingQuery();
        }

        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(viewType, parent, false);
            return new ViewByIdHolder(view);
        }

        @Override
        protected void onBindViewHolderSimply(ViewByIdHolder holder, int position, boolean performance, List<Object> payloads) {
            Item item = getItem(position);

            // A status-only redraw touches game rows only; a header row inside that range keeps
            // its content.
            if (CollectionUtil.contains(payloads, GameData.PAYLOAD_DOWNLOAD_STATUS)) {
                if (item.type == ItemType.pop) {
                    showPop(holder, item, position, performance, payloads);
                }
            } else {
                switch (item.type) {
                    case headImage:
                        showHeadImage(holder, item, position, performance, payloads);
                        break;
                    case pop:
                        showPop(holder, item, position, performance, payloads);
                        break;
                    default:
                        break;
                }
            }

        }

        private void showHeadImage(ViewByIdHolder holder, Item item, int position, boolean performance, List<Object> payloads) {
            SubjectDetailData.TopicDetailData topic = (SubjectDetailData.TopicDetailData) item.value;
            ImageView cover = (ImageView) holder.findViewById(R.id.imageView2);
            TextView title = (TextView) holder.findViewById(R.id.subject_item_title1);
            TextView description = (TextView) holder.findViewById(R.id.subject_item_title2);
            // The placeholder shows while the cover loads.
            Glide.with(SubjectDetailActivity.this).load(topic.CoverPath).placeholder(R.drawable.img_default_subject).into(cover);
            title.setText(topic.Title);
            description.setText(topic.Desc);
        }

        private void showPop(final ViewByIdHolder holder, Item item, int position, boolean performance, List<Object> payloads) {
            final GameData data = (GameData) item.value;
            View itemView = holder.itemView;
            // Status is refreshed on every bind; content and listeners are set only on a full bind
            // without the status payload.
            data.showDownloadStatus(itemView);
            if (!CollectionUtil.contains(payloads, GameData.PAYLOAD_DOWNLOAD_STATUS)) {
                data.showContent(null, itemView);
                itemView.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameDetailActivity.show(v.getContext(), data.GameId);
                    }
                });
                itemView.findViewById(R.id.detail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameDetailActivity.show(v.getContext(), data.GameId);
                    }
                });
                itemView.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // A finished download installs from the saved path. Otherwise the download
                        // runs through runOnWifiOrAlert, and the row is redrawn only if download
                        // returns true.
                        if (data.status == DownloadManager.STATUS_SUCCESSFUL) {
                            AppUtil.installApp(v.getContext(), data.path);
                        } else {
                            DialogUtil.runOnWifiOrAlert(v.getContext(), new Runnable() {
                                @Override
                                public void run() {
                                    if (data.download(v.getContext(), mDownloadManager))
                                        notifyItemChanged(holder.getAdapterPosition(), GameData.PAYLOAD_DOWNLOAD_STATUS);
                                }
                            });
                        }
                    }
                });
                itemView.findViewById(R.id.downloading).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Paused resumes, and any other status pauses. The status is set before
                        // the call so the redraw shows it at once.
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
                itemView.findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtil.openApp(v.getContext(), data.GamePackageName);
                    }
                });
            }
        }

        @Override
        protected List<Item> convertRawDataToList(SubjectDetailData RawData) {
            ArrayList<Item> items = new ArrayList<>();
            // Kept for share, which reads the topic and the first game.
            mData = RawData;
            // Current downloads are fetched once here and merged into every game below, so new
            // rows show their state before the first poll.
            List<DownloadItem> downloadList = mDownloadManager.queryDownloadListNow(null, null);
            // The header row is added only when both the topic and its cover path are present.
            if (RawData.Topic != null) {
                if (RawData.Topic.CoverPath != null) {
                    Log.e("subjectDetai", RawData.Topic.CoverPath);
                    items.add(new Item(ItemType.headImage, RawData.Topic));
                }
            }
            if (!CollectionUtil.isEmpty(RawData.Game)) {
                for (GameData gameItem : RawData.Game) {
                    gameItem.copyDownloadItemList(downloadList);
                    items.add(new Item(ItemType.pop, gameItem));
                }
            }

            return items;
        }

        @Override
        protected boolean hasMore(SubjectDetailData rawData, List<Item> items, int position, int itemCountPerPage) {
            // Count is the server's total. With Count 45 and 20 per page, position 20 gives 45 >
            // 40, so another page loads. Position 40 gives 45 > 60, which is false, so paging
            // ends.
            return rawData.Count > position + itemCountPerPage;
        }
    }

}
