/*
 * Shows installed packages that lack the ".jalrera" suffix as the server maps them, and lets the
 * user download, pause, resume, install or uninstall each item. A JieJieDownloadManager created
 * with the view polls download state between onStart and onStop, and also after each data change
 * while started. Each poll copies the states into the adapter's items and redraws only the changed
 * rows, through a download-status payload. When an item newly reaches the
 * not-downloaded-but-installed status, an UninstalledDialogFragment is shown for the package name
 * with its last dotted segment removed.
 */
package com.jalrera.jiejie.me;

import android.app.DownloadManager;
import android.arch.lifecycle.Lifecycle;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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
import com.jalrera.jiejie.common.data.MappedGameData;
import com.jalrera.jiejie.dialog.DialogUtil;
import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.library.ViewById;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.AppUtil;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists installed packages without the ".jalrera" suffix, as returned for "unSupport". Offers to
 * download, install or uninstall their mapped versions. Download progress is polled while the
 * fragment is started.
 */
public class UnSupportGamesFragment extends JieJieFragment {
    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;

    private MyAdapter mAdapter;

    /**
     * Created in onViewCreated and used for polling, downloads, pause and resume, so onStart
     * relies on it already existing.
     */
    private JieJieDownloadManager mDownloadManager;

    @Nullable
    @Override
    public View onCreateContentView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                                    @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_of_un_support_games, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDownloadManager = new JieJieDownloadManager(getContext());
        // PackageName is not set here; onStartLoad fills it in on every load.
        final JieJieParams params = new JieJieParams("Game", "unSupport");
        mAdapter = new MyAdapter(getTaskStarter(), "https://api.gameguard.example/", params);
        mRefreshMoreLayout.setAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        mRefreshMoreLayout.start();
        // Polling runs only while the fragment is started; onStop ends it.
        startPollingQuery();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with startPollingQuery in onStart, using the same handler and task starter.
        stopPollingQuery();
    }

    private void startPollingQuery() {
        mDownloadManager.startPollingQuery(getInnerHandler(), getTaskStarter(),
                new JieJieDownloadCallback() {
                    @Override
                    public void handleDownloadList(final List<DownloadItem> downloadList) {
                        // fromPosition and toPosition bound the rows whose state changed; if they
                        // are still MAX_VALUE and -1 afterwards, nothing changed and no notify is
                        // sent.
                        int fromPosition = Integer.MAX_VALUE;
                        int position = 0;
                        int toPosition = -1;
                        final List<MappedGameData> itemList = mAdapter.getItems();
                        for (final MappedGameData data : itemList) {
                            // True when the item was in some other status before this poll's copy.
                            data.beforeCopyStatus = data.status != GameData.STATUS_UNDOWNLOAD_INSTALLED;
                            // copyDownloadItemList reports whether this item changed, and each
                            // change widens the range.
                            if (data.copyDownloadItemList(downloadList)) {
                                fromPosition = Math.min(fromPosition, position);
                                toPosition = Math.max(toPosition, position);
                            }
                            data.afterCopyStatus = data.status == GameData.STATUS_UNDOWNLOAD_INSTALLED;
                            // the download entry just went away: offer to remove the original game if still installed
                            if (data.beforeCopyStatus && data.afterCopyStatus) {
                                // Drops the last dotted segment, e.g. "com.x.game.jalrera" becomes
                                // "com.x.game". The name needs at least one dot.
                                String gamePackage = data.GamePackageName.substring(0, data.GamePackageName.lastIndexOf("."));
                                // Checked on this device only; the dialog receives the shortened
                                // package name under "packageName".
                                if (AppUtil.isAppInstalled(getContext(), gamePackage)) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("packageName", gamePackage);
                                    UninstalledDialogFragment.show(getFragmentManager(), bundle);
                                }
                            }
                            ++position;
                        }
                        if (fromPosition <= toPosition) {
                            // One range notify covers the first to the last changed row, unchanged
                            // rows between included, e.g. changes at 2 and 5 redraw 4 rows
                            // starting at 2.
                            mAdapter.notifyItemRangeChanged(fromPosition, toPosition - fromPosition + 1, GameData.PAYLOAD_DOWNLOAD_STATUS);
                        }
                    }
                }
        );
    }

    private void stopPollingQuery() {
        mDownloadManager.stopPollingQuery(getInnerHandler(), getTaskStarter());
    }

    /**
     * Raw data is already the item list and hasMore is always false, so one response fills the
     * list.
     */
    class MyAdapter extends JieJieAdapter<List<MappedGameData>, MappedGameData> {
        public MyAdapter(final TaskStarter taskStarter, final String url, final HttpParams params) {
            super(taskStarter, url, params);
        }

        @Override
        protected void onChanged(final List<MappedGameData> newItemList, final boolean cache) {
            super.onChanged(newItemList, cache);
            // Polling restarts after every data change so new items get their statuses, but only
            // while started: a load that ends after onStop leaves it to the next onStart.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                startPollingQuery();
            }
        }

        @Override
        protected void onStartLoad(final int start, final int limit) {
            // packages without the ".jalrera" suffix are the unsupported ones
            final List<String> userInstallPackages = new ArrayList<>();
            for (final String packageName : JieJieApplication.app().getInstalledPackages()) {
                if (!packageName.endsWith(".jalrera")) {
                    userInstallPackages.add(packageName);
                }
            }
            getParams().put("PackageName", TextUtils.join(",", userInstallPackages));
            super.onStartLoad(start, limit);
        }

        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(final ViewGroup parent, final int viewType) {
            final View view = getLayoutInflater(null).inflate(R.layout.item_of_unsupport_game_setting_list, parent, false);
            return new ViewByIdHolder(view);
        }

        @Override
        protected List<MappedGameData> convertRawDataToList(final List<MappedGameData> rawData) {
            return rawData;
        }

        @Override
        protected boolean hasMore(final List<MappedGameData> rawData, final List<MappedGameData> items, final int start, final int limit) {
            return false;
        }

        @Override
        protected void onBindViewHolderSimply(final ViewByIdHolder holder, final int position, final boolean performance, final List<Object> payloads) {
            final View view = holder.itemView;
            final MappedGameData data = getItem(position);
            // Download status is redrawn on every bind, the rest only without the payload, so
            // polls and button clicks refresh the status without rebinding listeners.
            data.showDownloadStatus(view);
            if (!CollectionUtil.contains(payloads, GameData.PAYLOAD_DOWNLOAD_STATUS)) {
                data.showContent(UnSupportGamesFragment.this, view);
                view.findViewById(R.id.icon).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                GameDetailActivity.show(v.getContext(), data.GameId);
                            }
                        }
                );
                view.findViewById(R.id.detail).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                GameDetailActivity.show(v.getContext(), data.GameId);
                            }
                        }
                );
                view.findViewById(R.id.download).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // 8: download finished, install it
                                if (data.status == DownloadManager.STATUS_SUCCESSFUL) {
                                    AppUtil.installApp(v.getContext(), data.path);
                                    return;
                                }
                                // Any status other than a finished download starts one through
                                // DialogUtil.runOnWifiOrAlert, and the row is redrawn only if
                                // data.download returns true.
                                DialogUtil.runOnWifiOrAlert(v.getContext(), new Runnable() {
                                    @Override
                                    public void run() {
                                        if (data.download(v.getContext(), mDownloadManager)) {
                                            notifyItemChanged(holder.getAdapterPosition(), GameData.PAYLOAD_DOWNLOAD_STATUS);
                                        }
                                    }
                                });
                            }
                        }
                );
                view.findViewById(R.id.downloading).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // 4: paused, 2: running
                                if (data.status == DownloadManager.STATUS_PAUSED) {
                                    // The status is set locally before the manager call so the row
                                    // redraws at once, before the next poll reports it; any status
                                    // other than paused is paused.
                                    data.status = DownloadManager.STATUS_RUNNING;
                                    mDownloadManager.resumeDownload(data.downloadId);
                                } else {
                                    data.status = DownloadManager.STATUS_PAUSED;
                                    mDownloadManager.pauseDownload(data.downloadId);
                                }
                                notifyItemChanged(holder.getAdapterPosition(), GameData.PAYLOAD_DOWNLOAD_STATUS);
                            }
                        }
                );
                view.findViewById(R.id.uninstall_old).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // Uninstalls OriginPackageName, not the GamePackageName the rest
                                // of the row uses.
                                AppUtil.uninstallApp(v.getContext(), data.OriginPackageName);
                            }
                        }
                );
            }
        }
    }
}
