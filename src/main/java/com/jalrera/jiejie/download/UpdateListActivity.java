/*
 * Shows update entries for installed packages and a list of suggested games, each row with
 * controls to download, pause or resume, install and open. loadData sends the installed packages
 * in a "Game"/"checkUpdate" request and keeps the UpdateListData reply, which the adapter reads
 * for every position. Rows are update entries first, then one label row, then suggestions;
 * getItemCount, getItemViewType, getItem and the polling callback all rely on this same index
 * layout. Polling runs from onStart to onStop and again after each successful load. Each poll
 * copies download state into the shown items and rebinds only the changed range with a
 * download-status payload.
 */
package com.jalrera.jiejie.download;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieDownloadCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.UninstalledDialogFragment;
import com.jalrera.jiejie.common.data.AppItem;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.dialog.DialogUtil;
import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.jiejie.game.data.GameInfoData;
import com.jalrera.jiejie.main.MainActivity;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonUtil;
import com.jalrera.library.util.AppUtil;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.util.ManifestMetaDataUtil;
import com.jalrera.library.widget.PerformanceAdapter;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists server-reported updates for installed packages whose names end in ".jalrera", then, only if
 * suggestions exist, a "find more" label row and the suggested games.
 */
public class UpdateListActivity extends JieJieActivity {
    /**
     * Opens this screen from any context; no extras are passed, so the list is always fetched
     * fresh or restored from saved state.
     */
    public static void show(Context context) {
        IntentUtil.startActivity(context, UpdateListActivity.class);
    }

    @ViewById(R.id.recycler_view)
    private RecyclerView mRecyclerView;

    /**
     * Stays null until the update request succeeds; if it already holds a value at onCreate, the
     * request is skipped.
     */
    @SaveState
    private UpdateListData mUpdateListData;

    /**
     * Shared by the row click handlers and the polling callback, so it must exist before either
     * runs.
     */
    private JieJieDownloadManager mJieJieDownloadManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_list);

        // Created here because onStart, which follows onCreate, calls startPollingQuery and needs
        // this manager.
        mJieJieDownloadManager = new JieJieDownloadManager(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable d = getResources().getDrawable(R.drawable.line_horizontal_ddd);
        divider.setDrawable(d);
        mRecyclerView.addItemDecoration(divider);

        // The adapter is attached while mUpdateListData may still be null; getItemCount returns 0
        // then, so no position-based method reads the null data.
        mRecyclerView.setAdapter(mAdapter);
        if(mUpdateListData == null) {
            loadData();
        }
    }

    private void loadData() {
        ArrayList<AppItem> appItems = new ArrayList<>();
        for(String packageName : JieJieApplication.app().getInstalledPackages()) {
            if(packageName.endsWith(".jalrera")) {
                AppItem appItem = new AppItem();
                appItem.PackageName = packageName;
                appItem.VersionCode = ManifestMetaDataUtil.getVersionCode(this, packageName);
                appItems.add(appItem);
            }
        }

        JieJieParams jieJieParams = new JieJieParams("Game", "checkUpdate");
        jieJieParams.put("PackageInfo", JsonUtil.listToJsonString(appItems, AppItem.class));
        // Only packages ending in ".jalrera" are sent, each with the version code read from its
        // manifest meta-data.
        getTaskStarter().startTask("https://api.gameapp.example/", jieJieParams, new JieJieCallback<UpdateListData>() {
            @Override
            public void previewCache(UpdateListData resultData) {

            }

            @Override
            public void success(UpdateListData resultData, @Nullable String info) {
                // The reply replaces the whole list, so a full data-set change is sent instead of
                // range updates.
                mUpdateListData = resultData;
                mAdapter.notifyDataSetChanged();
                // Polling starts right away so the new items show their download state without
                // waiting for the next onStart.
                startPollingQuery();
            }
        });
    }

    private PerformanceAdapter<ViewByIdHolder> mAdapter = new PerformanceAdapter<ViewByIdHolder>() {
        @Override
        public int getItemViewType(int position) {
            // View types are layout ids, which onCreateViewHolder inflates directly. With 3
            // updates, positions 0 to 2 use update_list_item, position 3 uses the label and 4
            // onward use main_item_pop.
            int updateSize = CollectionUtil.size(mUpdateListData.UpdateList);
            return position < updateSize ? R.layout.update_list_item :
                    (position - updateSize == 0 ? R.layout.update_list_suggest_label : R.layout.main_item_pop);
        }

        @Override
        public ViewByIdHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewByIdHolder(getLayoutInflater().inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewByIdHolder holder, int position, boolean isFling, List<Object> payloads) {
            final View view = holder.itemView;
            // A null item marks the label row, the only row without game data.
            final GameData data = getItem(position);
            if(data == null) {
                // The label row only wires its "find more" link, which opens the main screen on
                // its find tab.
                view.findViewById(R.id.tv_find_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.show(v.getContext(), MainActivity.Tab.find);
                    }
                });
                return;
            }

            // Download status is drawn on every bind; a bind that carries PAYLOAD_DOWNLOAD_STATUS
            // stops here and keeps the content and listeners from the earlier full bind.
            data.showDownloadStatus(view);
            if(CollectionUtil.contains(payloads, GameData.PAYLOAD_DOWNLOAD_STATUS)) {
                return;
            }

            data.showContent(null, view);

            view.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameDetailActivity.show(UpdateListActivity.this, data.GameId);
                }
            });
            view.findViewById(R.id.detail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GameDetailActivity.show(UpdateListActivity.this, data.GameId);
                }
            });
            view.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A finished download is installed from data.path instead of being downloaded
                    // again.
                    if(data.status == DownloadManager.STATUS_SUCCESSFUL) {
                        AppUtil.installApp(v.getContext(), data.path);
                        return;
                    }

                    // The download runs through runOnWifiOrAlert, and the row is rebound only when
                    // download returns true; getAdapterPosition gives the row's current position
                    // rather than the one captured at bind time.
                    DialogUtil.runOnWifiOrAlert(v.getContext(), new Runnable() {
                        @Override
                        public void run() {
                            if(data.download(v.getContext(), mJieJieDownloadManager)) {
                                notifyItemChanged(holder.getAdapterPosition(), GameData.PAYLOAD_DOWNLOAD_STATUS);
                            }
                        }
                    });
                }
            });

            view.findViewById(R.id.downloading).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips between paused and running. The status is set locally first so the
                    // rebind below shows the new state before the next poll confirms it.
                    if(data.status == DownloadManager.STATUS_PAUSED)
                    {
                        data.status = DownloadManager.STATUS_RUNNING;
                        mJieJieDownloadManager.resumeDownload(data.downloadId);
                    } else {
                        data.status = DownloadManager.STATUS_PAUSED;
                        mJieJieDownloadManager.pauseDownload(data.downloadId);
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

        @Override
        public int getItemCount() {
            if(mUpdateListData == null) {
                return 0;
            }

            int updateSize = CollectionUtil.size(mUpdateListData.UpdateList);
            int suggestSize = CollectionUtil.size(mUpdateListData.SuggestList);
            // The label row is counted only when there are suggestions. With 2 updates and 3
            // suggestions the count is 2 + 1 + 3 = 6; with 2 updates and none it is 2.
            return suggestSize == 0 ? updateSize : updateSize + 1 + suggestSize;
        }

        // Maps an adapter position to its item. With 2 updates, position 1 gives UpdateList[1],
        // position 2 gives null for the label and position 5 gives SuggestList[5 - 2 - 1] =
        // SuggestList[2].
        private GameData getItem(int position) {
            int updateSize = CollectionUtil.size(mUpdateListData.UpdateList);
            if(position < updateSize) {
                return mUpdateListData.UpdateList.get(position);
            } else if(position - updateSize == 0){
                return null;
            } else {
                return mUpdateListData.SuggestList.get(position - updateSize - 1);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Polling follows visibility: it starts here and stops in onStop.
        startPollingQuery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPollingQuery();
    }

    private void startPollingQuery()
    {
        mJieJieDownloadManager.startPollingQuery(getInnerHandler(), getTaskStarter(), new JieJieDownloadCallback() {
            @Override
            public void handleDownloadList(List<DownloadItem> downloadList) {
                // A poll can arrive before the update request has returned, when there is nothing
                // to copy into.
                if (mUpdateListData == null) {
                    return;
                }
                // start and end track the lowest and highest changed positions; start <= end holds
                // only if at least one item changed.
                int start = Integer.MAX_VALUE, end = -1;
                // i follows adapter positions so each changed index can be passed straight to the
                // adapter.
                int i = 0;
                if (!CollectionUtil.isEmpty(mUpdateListData.UpdateList)) {
                    for (GameInfoData data : mUpdateListData.UpdateList) {
                        // The two flags are true together only when status was not
                        // STATUS_UNDOWNLOAD_INSTALLED before the copy and is after it.
                        data.beforeCopyStatus = data.status != GameData.STATUS_UNDOWNLOAD_INSTALLED;
                        if (data.copyDownloadItemList(downloadList)) {
                            start = Math.min(start, i);
                            end = Math.max(end, i);
                        }
                        data.afterCopyStatus = data.status == GameData.STATUS_UNDOWNLOAD_INSTALLED;
                        // Status has just changed to STATUS_UNDOWNLOAD_INSTALLED with this update
                        if (data.beforeCopyStatus && data.afterCopyStatus) {
                            // Drops the last dot segment, e.g. "com.foo.jalrera" becomes "com.foo".
                            // This requires a '.' in GamePackageName.
                            String packageName = data.GamePackageName.substring(0, data.GamePackageName.lastIndexOf('.'));
                            // The dialog is shown only when the package named without its last
                            // segment is installed, and it gets that name in its bundle.
                            if (AppUtil.isAppInstalled(getApplicationContext(), packageName)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("packageName", packageName);
                                UninstalledDialogFragment.show(getSupportFragmentManager(), bundle);
                            }
                        }
                        i++;
                    }
                }
                // Skips the label row's position so suggestion indices match adapter positions;
                // with 2 updates the first suggestion is at 3, and with none it is at 1.
                i++;

                if (!CollectionUtil.isEmpty(mUpdateListData.SuggestList)) {
                    for (GameData data : mUpdateListData.SuggestList) {
                        if (data.copyDownloadItemList(downloadList)) {
                            start = Math.min(start, i);
                            end = Math.max(end, i);
                        }
                        i++;
                    }
                }

                // One notification covers the whole span, so unchanged rows inside it also get a
                // status-only rebind. Changes at 1 and 4 give notifyItemRangeChanged(1, 4,
                // payload).
                if (start <= end) {
                    mAdapter.notifyItemRangeChanged(start, end - start + 1, GameData.PAYLOAD_DOWNLOAD_STATUS);
                }
            }
        });
    }

    private void stopPollingQuery()
    {
        // Uses the same handler and task starter as startPollingQuery so the same polling is
        // stopped.
        mJieJieDownloadManager.stopPollingQuery(getInnerHandler(), getTaskStarter());
    }
}
