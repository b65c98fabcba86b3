/*
 * Shows games matching a search keyword in a refreshable list and keeps each row's download state
 * current while the screen is visible. The keyword arrives as an intent extra and is stored in the
 * request params the adapter sends. When a new intent reaches the running activity, the keyword is
 * replaced in place. Once the adapter holds rows, a polling callback merges the download manager's
 * list into each GameData, redraws only the changed range with a status payload, and may offer an
 * uninstall dialog when a game reaches the installed state. Polling begins in onStart or after a
 * load, and stops in onStop.
 */
package com.jalrera.jiejie.search;

import android.app.DownloadManager;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieDownloadCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.UninstalledDialogFragment;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.dialog.DialogUtil;
import com.jalrera.jiejie.game.GameDetailActivity;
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

public class SearchResultActivity extends JieJieActivity {
    /**
     * Extra key for the keyword, also reused as the request parameter name sent to the server.
     */
    public static final String KEYWORD = "Keyword";
    @ViewById(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewById(R.id.top_bar_search)
    private ViewGroup mSearchBar;
    @ViewById(R.id.keyword)
    private TextView mKeywordView;
    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;

    /**
     * onCreate reads the intent extra only while this is still empty, so a keyword that is already
     * set is kept.
     */
    @SaveState
    private String mKeyword;
    private MyAdapter mAdapter;

    /**
     * Created in onCreate and shared by polling, the download buttons and the pause/resume toggle.
     */
    private JieJieDownloadManager mDownloadManager;

    /**
     * An empty or null keyword is left out of the bundle, so the extra reads as null and the
     * adapter skips loading until a keyword is set.
     */
    public static void show(Context context, String keyword) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(keyword)) {
            bundle.putString(KEYWORD, keyword);
        }
        IntentUtil.startActivity(context, SearchResultActivity.class, bundle);
    }

    @ViewById(R.id.empty_view)
    private View mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        mDownloadManager = new JieJieDownloadManager(this);
        setSupportActionBar(mToolbar);
        // A keyword already present wins; the intent is only consulted when none is set.
        if (TextUtils.isEmpty(mKeyword)) {
            mKeyword = getIntent().getStringExtra(KEYWORD);
        }

        mSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override//点击监听
            public void onClick(View v) {
                // Passes the current keyword along to the search screen.
                SearchActivity.show(v.getContext(), mKeyword);
                //作用是点击跳入指定Activity页面
            }
        });

        mKeywordView.setText(mKeyword);
        // The adapter keeps this same params object, so later put calls in onNewIntent and the
        // search menu change what the next load sends.
        JieJieParams params = new JieJieParams("Game", "search");
        params.put(KEYWORD, mKeyword);//把参数放到参数列表中
        mAdapter = new MyAdapter(getTaskStarter(), "https://api.gamecenter.example/", params);
        mRefreshMoreLayout.setAdapter(mAdapter);//对布局设置适配器

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that getIntent returns the new extras from now on.
        setIntent(intent);//设置意图
        // Drops the old results before the new keyword loads, so stale rows are neither shown nor
        // polled.
        mAdapter.setItems(new ArrayList<GameData>());//清空item
        mAdapter.notifyDataSetChanged();
        mKeyword = intent.getStringExtra(KEYWORD);
        mKeywordView.setText(mKeyword);
        mAdapter.getParams().put(KEYWORD, mKeyword);//把参数放到参数列表中
        // Reloads with the updated params; onStartLoad sends no request if the new keyword is
        // empty.
        mRefreshMoreLayout.refresh();//刷新布局（界面）
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; only ids this switch does not know are passed to the base class.
        boolean handled = true;//先假设点击的就是我
        switch (item.getItemId()) {
            case R.id.search://得到menu的item的id
                // Re-runs the current search with the keyword unchanged.
                mAdapter.getParams().put(KEYWORD, mKeyword);
                mRefreshMoreLayout.refresh();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling starts here only if rows remain from an earlier load; otherwise onChanged starts
        // it after the first load.
        startPollingQuery();
        mRefreshMoreLayout.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the pending window transition when this screen
        // is covered or finishes.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onStart, so no download queries run while the screen is not visible.
        stopPollingQuery();
    }

    /**
     * Polling starts only when there are rows to update. Every load that finishes while the
     * screen is started retries through onChanged.
     */
    private void startPollingQuery() {//开始循环查询
        if (!mAdapter.isEmpty()) {
            mDownloadManager.startPollingQuery(getInnerHandler(), getTaskStarter(), new JieJieDownloadCallback() {
                @Override
                public void handleDownloadList(List<DownloadItem> downloadList) {
                    // begin and end track the lowest and highest changed row. For changes at rows
                    // 2 and 5 they become 2 and 5, and the redraw covers 4 rows, 2 through 5.
                    int begin = Integer.MAX_VALUE;
                    int end = -1;
                    int position = 0;

                    List<GameData> itemList = mAdapter.getItems();
                    for (GameData item : itemList) {

                        // True when the game was not yet in the installed state; together with
                        // afterCopyStatus this spots the poll in which it becomes installed.
                        item.beforeCopyStatus = item.status != GameData.STATUS_UNDOWNLOAD_INSTALLED;
                        // A true result marks this row for the redraw range.
                        if (item.copyDownloadItemList(downloadList)) {
                            begin = Math.min(begin, position);
                            end = Math.max(end, position);
                        }
                        item.afterCopyStatus = item.status == GameData.STATUS_UNDOWNLOAD_INSTALLED;

                        //状态刚变为-2时，判断该应用是否已经安装，如果已经安装，弹出卸载提示
                        if (item.beforeCopyStatus && item.afterCopyStatus) {
                            Log.e("-->43",item.GamePackageName);
                            // Drops the last dot-separated part of the stored package name, so
                            // "a.b.c" becomes "a.b". Uninstall is offered only if that package is
                            // installed.
                            String packageName = item.GamePackageName.substring(0, item.GamePackageName.lastIndexOf("."));
                            Log.e("-->43",packageName);
                            if (AppUtil.isAppInstalled(getApplicationContext(),packageName)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("packageName", packageName);
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                UninstalledDialogFragment.show(fragmentManager, bundle);
                            }
                        }
                        // Counts every row, so position always equals the adapter index.
                        ++position;
                    }
                    // Skipped when nothing changed, since end is still -1.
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
     * Loads the matching games; the raw response already is the row list.
     */
    class MyAdapter extends JieJieAdapter<List<GameData>, GameData> {//内部类
        public MyAdapter(TaskStarter taskStarter, String url, HttpParams params) {
            super(taskStarter, url, params);
        }

        @Override
        protected void onStartLoad(int position, int itemCountPerPage) {//开始加载
            // With no keyword, no request is made and the empty view keeps its current visibility.
            if (!TextUtils.isEmpty(getParams().get(KEYWORD))) {
                super.onStartLoad(position, itemCountPerPage);
                mEmptyView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onChanged(List<GameData> gameItems, boolean isCache) {
            super.onChanged(gameItems, isCache);
            // Only while started: a load that ends after onStop leaves polling to onStart.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                startPollingQuery();
            }
            // The empty view shows when the load returned no games and is hidden otherwise.
            mEmptyView.setVisibility(CollectionUtil.isEmpty(gameItems) ? View.VISIBLE : View.GONE);
        }

        @Override
        protected List<GameData> convertRawDataToList(List<GameData> gameItems) {
            return gameItems;
        }

        @Override
        protected boolean hasMore(List<GameData> rawData, List<GameData> gameItems, int position, int itemCountPerPage) {
            // Only one page is loaded; results never load more.
            return false;
        }

        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.main_item_pop, parent, false);
            return new ViewByIdHolder(itemView);
        }

        @Override
        protected void onBindViewHolderSimply(final ViewByIdHolder holder, int position, boolean performance, List<Object> payloads) {
            final GameData data = getItem(position);
            View itemView = holder.itemView;
            // Download status is redrawn on every bind. A bind that carries only the status
            // payload keeps the content and click listeners set earlier.
            data.showDownloadStatus(itemView);
            if (!CollectionUtil.contains(payloads, GameData.PAYLOAD_DOWNLOAD_STATUS)) {
                data.showContent(null, itemView);
                // Listeners capture this bind's data and holder, so each full bind replaces them
                // to follow a recycled row.
                itemView.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
                    //当控件被点击时，这个方法就会被调用，并话传递一个view参数，该参数就代表了被点击的控件
                    @Override
                    public void onClick(View v) {
                        GameDetailActivity.show(SearchResultActivity.this, data.GameId);//直接点击后直接进入
                        // show()这是一个显示界面的函数
                    }
                });
                itemView.findViewById(R.id.detail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameDetailActivity.show(SearchResultActivity.this, data.GameId);
                    }
                });
                itemView.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // A finished download installs from its saved path. Any other status
                        // starts a download through runOnWifiOrAlert, and the row is redrawn only
                        // if download returns true.
                        if (data.status == DownloadManager.STATUS_SUCCESSFUL) {
                            AppUtil.installApp(v.getContext(), data.path);
                        } else {
                            DialogUtil.runOnWifiOrAlert(v.getContext(), new Runnable() {
                                @Override
                                public void run() {
                                    if (data.download(v.getContext(), mDownloadManager)) {
                                        // getAdapterPosition is read at click time because the row
                                        // may have moved since it was bound.
                                        notifyItemChanged(holder.getAdapterPosition(), GameData.PAYLOAD_DOWNLOAD_STATUS);
                                    }
                                }
                            });
                        }
                    }
                });
                itemView.findViewById(R.id.downloading).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Paused resumes, and any other status pauses. The status is set locally
                        // first so the redraw shows it before the next poll.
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
    }
}
