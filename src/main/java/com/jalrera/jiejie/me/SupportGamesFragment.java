/*
 * Shows the games whose installed package names end in ".jalrera" for a chosen device, and sends
 * forbid or unforbid requests for one game or for the whole list. Each successful load replaces
 * the device list and re-picks the selected index. That index drives the device label, the
 * SelectDeviceId sent with each request, and whether the open button appears. Forbidding goes
 * straight to the server, while unforbidding first passes AdminFragment.verify, whose verified
 * result handler resumes from fields kept in saved state. Device picking goes through a bottom
 * dialog whose result reloads the list.
 */
package com.jalrera.jiejie.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.jiejie.BottomItemSelectDialogFragment;
import com.jalrera.jiejie.JieJieAdapter;
import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.DeviceData;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.jiejie.me.data.SupportGameListData;
import com.jalrera.jiejie.user.AdminFragment;
import com.jalrera.library.HandleActivityResultOK;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.AppUtil;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.widget.ViewByIdHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the supported games (installed packages ending in ".jalrera") for the selected device. Each
 * game can be forbidden or unforbidden, one at a time or all at once. Forbidding runs at once;
 * unforbidding first goes through AdminFragment.verify.
 */
public class SupportGamesFragment extends JieJieFragment {
    @ViewById(R.id.refresh_more_layout)
    private RefreshMoreLayout mRefreshMoreLayout;

    @ViewById(R.id.current_device)
    private TextView mCurrentDeviceView;

    @ViewById(R.id.filter)
    private View mFilterView;

    @ViewById(R.id.button_area)
    private ViewGroup mButtonAreaLayout;

    @ViewById(R.id.btn_un_forbidden)
    private View mUnForbiddenAllView;

    @ViewById(R.id.btn_forbidden)
    private View mForbiddenAllView;

    /**
     * Created in onViewCreated; the click handlers and request callbacks read its items and notify
     * it.
     */
    private MyAdapter mAdapter;

    /**
     * Direction of the pending bulk action: true forbids all, false unforbids all after
     * verification, so handleForbiddenAllVerify still knows it when the result arrives.
     */
    @SaveState
    private boolean mForbiddenAllOrNot;

    /**
     * Item and adapter position of the pending single-game action, read by forbiddenOrNot either
     * at once or after REQUEST_FORBIDDEN_VERIFY succeeds.
     */
    @SaveState
    private GameData mForbiddenData;
    @SaveState
    private int mForbiddenPosition;

    private static final int REQUEST_FORBIDDEN_ALL_VERIFY = 1;
    private static final int REQUEST_FORBIDDEN_VERIFY = 2;
    private static final int REQUEST_SELECT_DEVICE = 3;

    /**
     * Devices from the last successful load; whenever mSelectDeviceIndex is not -1 it must index
     * into this list, since several methods call get on it with no bounds check.
     */
    @SaveState
    private List<DeviceData> mDeviceDataList;
    /**
     * -1 means no device is selected, which empties the label and leaves SelectDeviceId out of
     * requests.
     */
    @SaveState
    private int mSelectDeviceIndex = -1;

    @Nullable
    @Override
    public View onCreateContentView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                                    @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_of_support_games, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the label from a saved index; a saved index other than -1 relies on
        // mDeviceDataList having been restored with it.
        updateCurrentDeviceIndex(mSelectDeviceIndex);
        mFilterView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // No dialog is shown until a load has delivered devices.
                        if (CollectionUtil.isEmpty(mDeviceDataList)) {
                            return;
                        }
                        final ArrayList<String> list = new ArrayList<>();
                        for (final DeviceData data : mDeviceDataList) {
                            // The local device is listed as "本机", matching the label set in
                            // updateCurrentDeviceIndex; dialog positions equal mDeviceDataList
                            // indexes, so the dialog's "select" result can be used directly as the
                            // index.
                            if (data.IsCurrent) {
                                list.add("本机");
                            } else {
                                list.add(data.DeviceName);
                            }
                        }
                        BottomItemSelectDialogFragment.show(null, SupportGamesFragment.this, list, mSelectDeviceIndex, REQUEST_SELECT_DEVICE);
                    }
                }
        );
        // On each refresh SelectDeviceId is synced with the current selection and removed when
        // nothing is selected, so a stale id is not sent.
        final JieJieParams params = new JieJieParams("Game", "support") {
            @Override
            public void refresh() {
                super.refresh();
                final String key = "SelectDeviceId";
                if (mSelectDeviceIndex == -1) {
                    remove(key);
                } else {
                    put(key, mDeviceDataList.get(mSelectDeviceIndex).DeviceId);
                }
            }
        };
        mAdapter = new MyAdapter(getTaskStarter(), "https://api.gameguard.example/", params);
        mRefreshMoreLayout.setAdapter(mAdapter);
        // Hidden at first when the adapter has no items; onChanged keeps it in step after each
        // load.
        mButtonAreaLayout.setVisibility(mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        mForbiddenAllView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Forbidding all needs no verification, so it runs at once.
                        mForbiddenAllOrNot = true;
                        forbiddenAllOrNot(mForbiddenAllOrNot);
                    }
                }
        );
        mUnForbiddenAllView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Remembered so handleForbiddenAllVerify sends the unforbid once
                        // verification succeeds.
                        mForbiddenAllOrNot = false;
                        AdminFragment.verify(SupportGamesFragment.this, REQUEST_FORBIDDEN_ALL_VERIFY);
                    }
                }
        );
    }

    /**
     * Loads supported games in one response, since hasMore always returns false.
     */
    class MyAdapter extends JieJieAdapter<SupportGameListData, GameData> {

        MyAdapter(final TaskStarter taskStarter, final String url, final HttpParams params) {
            super(taskStarter, url, params);
        }

        @Override
        protected void onChanged(final List<GameData> newItemList, final boolean cache) {
            super.onChanged(newItemList, cache);
            mButtonAreaLayout.setVisibility(CollectionUtil.isEmpty(newItemList) ? View.GONE : View.VISIBLE);
        }

        @Override
        protected void onStartLoad(final int start, final int limit) {
            // only the packages carrying the ".jalrera" suffix are supported games
            final List<String> userInstallPackages = new ArrayList<>();
            for (final String packageName : JieJieApplication.app().getInstalledPackages()) {
                if (packageName.endsWith(".jalrera")) {
                    userInstallPackages.add(packageName);
                }
            }
            // Recomputed on each load so newly installed games are included, e.g.
            // "a.jalrera,b.jalrera".
            getParams().put("PackageName", TextUtils.join(",", userInstallPackages));
            super.onStartLoad(start, limit);
        }

        @Override
        protected ViewByIdHolder onCreateViewHolderSimply(final ViewGroup parent, final int viewType) {
            final View view = getLayoutInflater(null).inflate(R.layout.item_of_game_setting_list, parent, false);
            return new ViewByIdHolder(view);
        }

        @Override
        protected void success(final SupportGameListData rawData, @Nullable final String extra) {
            super.success(rawData, extra);
            // The previously selected device is captured before the list is replaced, so the
            // selection can follow that device by id even if its position changes.
            DeviceData currentDeviceData = null;
            int index = mSelectDeviceIndex;
            if (index >= 0) {
                if (!CollectionUtil.isEmpty(mDeviceDataList)) {
                    currentDeviceData = mDeviceDataList.get(index);
                }
            }
            mDeviceDataList = rawData.DeviceList;
            if (CollectionUtil.isEmpty(mDeviceDataList)) {
                index = -1;
            } else {
                // Re-picks the index: with a previous selection, the entry with the same DeviceId;
                // with none and SelectedSelf set, the entry flagged IsCurrent; otherwise the first
                // entry. E.g. previous id "B" against A, B, C gives 1.
                if (currentDeviceData != null || rawData.SelectedSelf) {
                    int i = 0;
                    for (final DeviceData data : mDeviceDataList) {
                        if (currentDeviceData == null) {
                            if (data.IsCurrent) {
                                index = i;
                                break;
                            }
                        } else if (TextUtils.equals(data.DeviceId, currentDeviceData.DeviceId)) {
                            index = i;
                            break;
                        }
                        ++i;
                    }
                    // The loop leaves i equal to the size only when no entry matched, e.g.
                    // previous id "D" against A, B, C leaves i at 3 and clears the selection.
                    if (i >= CollectionUtil.size(mDeviceDataList)) {
                        index = -1;
                    }
                } else {
                    index = 0;
                }
            }
            updateCurrentDeviceIndex(index);
        }

        @Override
        protected List<GameData> convertRawDataToList(final SupportGameListData rawData) {
            return rawData.List;
        }

        @Override
        protected boolean hasMore(final SupportGameListData rawData, final List<GameData> items, final int start, final int limit) {
            return false;
        }

        @Override
        protected void onBindViewHolderSimply(final ViewByIdHolder holder, final int position, final boolean performance, final List<Object> payloads) {
            final View view = holder.itemView;
            final GameData data = getItem(position);
            // The forbidden status is redrawn on every bind, the rest only on a full bind, because
            // forbiddenOrNot notifies with PAYLOAD_FORBIDDEN_STATUS to redraw just the status.
            data.showForbiddenStatus(view);
            if (!CollectionUtil.contains(payloads, GameData.PAYLOAD_FORBIDDEN_STATUS)) {
                data.showContent(SupportGamesFragment.this, view);
                final TextView descView = (TextView) view.findViewById(R.id.desc);
                if (descView != null) {
                    descView.setText(data.GameDesc);
                }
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
                view.findViewById(R.id.forbidden).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                mForbiddenData = data;
                                // The position is read at click time rather than taken from the
                                // bind, since the row may have moved since it was bound.
                                mForbiddenPosition = holder.getAdapterPosition();
                                forbiddenOrNot();
                            }
                        }
                );
                view.findViewById(R.id.un_forbidden).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                mForbiddenData = data;
                                mForbiddenPosition = holder.getAdapterPosition();
                                // Unforbidding one game waits for verification;
                                // handleForbiddenVerify then calls forbiddenOrNot with the
                                // remembered item.
                                AdminFragment.verify(SupportGamesFragment.this, REQUEST_FORBIDDEN_VERIFY);
                            }
                        }
                );
                // Open is offered only when the selected device is this one and the game's package
                // is installed here.
                final boolean open = isCurrentDeviceLocal()
                        && AppUtil.isAppInstalled(view.getContext(), data.GamePackageName)
                        ;
                view.findViewById(R.id.open).setVisibility(open ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.open).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                AppUtil.openApp(v.getContext(), data.GamePackageName);
                            }
                        }
                );
            }
        }
    }

    private void updateCurrentDeviceIndex(final int index) {
        mSelectDeviceIndex = index;
        // The local device shows "本机" and index -1 shows an empty label.
        if (index != -1 && mDeviceDataList.get(index).IsCurrent) {
            mCurrentDeviceView.setText("本机");
        } else {
            mCurrentDeviceView.setText(index == -1 ? "" : mDeviceDataList.get(index).DeviceName);
        }
    }

    private boolean isCurrentDeviceLocal() {
        return mSelectDeviceIndex != -1 && mDeviceDataList.get(mSelectDeviceIndex).IsCurrent;
    }

    @Override
    public void onStart() {
        super.onStart();
        mRefreshMoreLayout.start();
    }

    @HandleActivityResultOK(REQUEST_FORBIDDEN_ALL_VERIFY)
    public void handleForbiddenAllVerify(final Intent data) {
        forbiddenAllOrNot(mForbiddenAllOrNot);
    }

    @HandleActivityResultOK(REQUEST_FORBIDDEN_VERIFY)
    public void handleForbiddenVerify(final Intent data) {
        forbiddenOrNot();
    }

    @HandleActivityResultOK(REQUEST_SELECT_DEVICE)
    public void handleSelectDevice(final Intent data) {
        // Falls back to 0, the first device, when the extra is absent; the refresh then reloads
        // the list for the newly chosen device.
        final int index = data.getIntExtra("select", 0);
        updateCurrentDeviceIndex(index);
        mRefreshMoreLayout.refresh();
    }

    /**
     * Sends a single request naming every item in the adapter as a comma-separated PackageName,
     * e.g. "a.jalrera,b.jalrera", with OpType "2" when forbidding and "3" otherwise.
     */
    private void forbiddenAllOrNot(final boolean forbiddenOrNot) {
        final List<GameData> list = mAdapter.getItems();
        final List<String> packageList = new ArrayList<>();
        for (final GameData data : list) {
            packageList.add(data.GamePackageName);
        }
        final JieJieParams params = new JieJieParams("GameControl", "control");
        params.put("PackageName", TextUtils.join(",", packageList));
        params.put("OpType", forbiddenOrNot ? "2" : "3");
        if (mSelectDeviceIndex != -1) {
            params.put("SelectDeviceId", mDeviceDataList.get(mSelectDeviceIndex).DeviceId);
        }
        getTaskStarter().startTaskWithDialog("https://api.gameguard.example/", params,
                new JieJieCallbackNoResult() {
                    @Override
                    public void success(final JsonVoid resultData, @Nullable final String extra) {
                        super.success(resultData, extra);
                        // Updates the same item objects that were sent, then redraws the whole
                        // list; forbidding sets ForbiddenStatus to 0, the other way sets 1.
                        for (final GameData data : list) {
                            data.ForbiddenStatus = forbiddenOrNot ? 0 : 1;
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
        );
    }

    private void forbiddenOrNot() {
        // Copied to locals so the callback acts on this item and position even if another click
        // changes the fields first.
        final GameData data = mForbiddenData;
        final int pos = mForbiddenPosition;
        final JieJieParams params = new JieJieParams("GameControl", "control");
        params.put("PackageName", data.GamePackageName);
        // OpType follows the current status: 0 sends "1", any other value sends "0".
        params.put("OpType", data.ForbiddenStatus == 0 ? "1" : "0");
        if (mSelectDeviceIndex != -1) {
            params.put("SelectDeviceId", mDeviceDataList.get(mSelectDeviceIndex).DeviceId);
        }
        getTaskStarter().startTaskWithDialog("https://api.gameguard.example/", params,
                new JieJieCallbackNoResult() {
                    @Override
                    public void success(final JsonVoid resultData, @Nullable final String extra) {
                        super.success(resultData, extra);
                        // Skipped when the list has emptied meanwhile; otherwise the status flips,
                        // e.g. 0 becomes 1, and only that row's status is redrawn.
                        if (!mAdapter.isEmpty()) {
                            data.ForbiddenStatus = data.ForbiddenStatus == 0 ? 1 : 0;
                            mAdapter.notifyItemChanged(pos, GameData.PAYLOAD_FORBIDDEN_STATUS);
                        }
                    }
                }
        );
    }
}
