/*
 * Builds the "Mine" tab from Me/index counts and the user's login state. loadData sends the
 * installed packages ending in GameData.SUPPORT_PACKAGE_POSTFIX with their version codes, and it
 * runs when the tab becomes visible, on refresh and on login changes. The download count prefers
 * the local list size pushed by MainActivity's polling callback over the server count. The login
 * receiver and the download callback are registered in onViewCreated and unregistered in
 * onDestroyView. Favourites and WeChat binding need a login, so they go through LoginActivity and
 * open their list from the RESULT_OK handlers.
 */
package com.jalrera.jiejie.main;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieDownloadCallback;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.AppItem;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.download.DownloadListActivity;
import com.jalrera.jiejie.download.UpdateListActivity;
import com.jalrera.jiejie.me.FavoriteActivity;
import com.jalrera.jiejie.me.SettingActivity;
import com.jalrera.jiejie.me.WeiXinBindListActivity;
import com.jalrera.jiejie.me.data.MeData;
import com.jalrera.jiejie.user.LoginActivity;
import com.jalrera.jiejie.user.UserManager;
import com.jalrera.jiejie.user.data.User;
import com.jalrera.library.HandleActivityResultOK;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonUtil;
import com.jalrera.library.util.ManifestMetaDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * "Mine" tab: login entry and the counts of updates, downloads, favourites and bound WeChat users
 * from Me/index, each leading to its list, plus the settings with the new-version mark.
 */
public class MineFragment extends JieJieFragment implements OnFragmentRefresh, View.OnClickListener {
    /**
     * Returned by LoginActivity before opening favourites; matched by handleFavoriteLogin.
     */
    private static final int REQUEST_FAVORITE_LOGIN = 1;
    /**
     * Returned by LoginActivity before opening the bind list; matched by handleWeiXinBindLogin.
     */
    private static final int REQUEST_WEIXIN_BIND_LOGIN = 2;

    @ViewById(R.id.mine_login)
    private TextView mLoginView;
    @ViewById(R.id.mine_update_count)
    private TextView mUpdateCount;
    @ViewById(R.id.mine_download_count)
    private TextView mDownloadCount;
    @ViewById(R.id.mine_collect_count)
    private TextView mCollectCount;
    @ViewById(R.id.mine_bind_count)
    private TextView mBindCount;
    @ViewById(R.id.mine_new_version)
    private View mNewVersionView;

    /**
     * Kept from the last Me/index result so the settings screen can show the new-version mark.
     */
    private boolean mHaveNewVersion;
    /**
     * Rows in the download list, from MainActivity's polling; -1 until the first poll, when the
     * server's DownloadCount is shown instead.
     */
    private int mLocalDownloadCount = -1;
    /**
     * Kept so onDestroyView can unregister the same receiver.
     */
    private BroadcastReceiver mLoginReceiver;
    /**
     * Every poll replaces the shown download count, so it tracks the local list instead of the
     * server value.
     */
    private final JieJieDownloadCallback mDownloadCallback = new JieJieDownloadCallback() {
        @Override
        public void handleDownloadList(@NonNull List<DownloadItem> downloadList) {
            // From now on showData also uses this size, since it is no longer -1.
            mLocalDownloadCount = downloadList.size();
            showCount(mDownloadCount, mLocalDownloadCount);
        }
    };

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the tab layout that holds all ViewById fields.
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Super binds the ViewById fields, which showLogin and the listeners below rely on.
        super.onViewCreated(view, savedInstanceState);
        for (int id : new int[]{R.id.mine_login, R.id.mine_update, R.id.mine_download, R.id.mine_collect,
                R.id.mine_bind, R.id.mine_setting}) {
            // All six rows share onClick, which switches on the view id.
            view.findViewById(id).setOnClickListener(this);
        }
        // Sets the label at once; later changes come through the receiver.
        showLogin();
        // A login or logout refreshes the label and reloads the counts, which may differ per user.
        mLoginReceiver = UserManager.registerUserStatusChangedReceiver(getContext(), new UserManager.OnUserStatusChangedListener() {
            @Override
            public void onLoginChanged(@Nullable User currentLoginUser) {
                showLogin();
                loadData();
            }
        });
        ((MainActivity) getActivity()).registerDownloadCallback(mDownloadCallback);
    }

    @Override
    public void onDestroyView() {
        // Undoes both registrations of onViewCreated, so a recreated view does not register twice.
        super.onDestroyView();
        UserManager.unregisterUserStatusChangedReceiver(getContext(), mLoginReceiver);
        ((MainActivity) getActivity()).unregisterDownloadCallback(mDownloadCallback);
    }

    @Override
    public void onVisibleChanged(boolean visible) {
        super.onVisibleChanged(visible);
        if (visible) {
            // The counts are reloaded each time the tab is shown; hiding loads nothing.
            loadData();
        }
    }

    @Override
    public void onRefresh() {
        // The pull-to-refresh of the host reloads the same data.
        loadData();
    }

    /**
     * Sends the installed ".jalrera" games as Game/checkUpdate does, so UpdateCount matches the
     * update list.
     */
    private void loadData() {
        // Only installed packages with the supported postfix are sent, each with its version code.
        ArrayList<AppItem> appItems = new ArrayList<>();
        for (String packageName : JieJieApplication.app().getInstalledPackages()) {
            if (packageName.endsWith(GameData.SUPPORT_PACKAGE_POSTFIX)) {
                AppItem appItem = new AppItem();
                appItem.PackageName = packageName;
                appItem.VersionCode = ManifestMetaDataUtil.getVersionCode(getContext(), packageName);
                appItems.add(appItem);
            }
        }
        JieJieParams params = new JieJieParams("Me", "index");
        // The list goes as one JSON string parameter.
        params.put("PackageInfo", JsonUtil.listToJsonString(appItems, AppItem.class));
        // previewCache shows cached data first, then success replaces it with the server result.
        getTaskStarter().startTask("https://api.example/", params, new JieJieCallback<MeData>() {
            @Override
            public void previewCache(MeData resultData) {
                showData(resultData);
            }

            @Override
            public void success(MeData resultData, @Nullable String info) {
                showData(resultData);
            }
        });
    }

    private void showData(MeData data) {
        // Each count goes through showCount, so zero shows no number.
        showCount(mUpdateCount, data.UpdateCount);
        // For example, after a poll of 3 rows and a server DownloadCount of 5, 3 is shown.
        showCount(mDownloadCount, mLocalDownloadCount >= 0 ? mLocalDownloadCount : data.DownloadCount);
        showCount(mCollectCount, data.CollectCount);
        showCount(mBindCount, data.BindCount);
        // Stored for the settings click as well as shown.
        mHaveNewVersion = data.HaveNewVersion;
        mNewVersionView.setVisibility(mHaveNewVersion ? View.VISIBLE : View.GONE);
    }

    private static void showCount(TextView view, int count) {
        // Zero or negative counts show an empty label instead of a number.
        view.setText(count > 0 ? String.valueOf(count) : "");
    }

    private void showLogin() {
        // Reads the login state at call time, so it also serves the receiver's updates.
        mLoginView.setText(UserManager.hasLogin() ? R.string.mine_has_login : R.string.mine_click_login);
    }

    @Override
    public void onClick(View v) {
        // Each case matches one of the ids given listeners in onViewCreated.
        switch (v.getId()) {
            case R.id.mine_login:
                // A logged-in user stays on this tab; the label already says so.
                if (!UserManager.hasLogin()) {
                    LoginActivity.show(this, LoginActivity.MODE_SIGN_IN);
                }
                break;
            case R.id.mine_update:
                UpdateListActivity.show(getContext());
                break;
            case R.id.mine_download:
                DownloadListActivity.show(getContext());
                break;
            case R.id.mine_collect:
                // The favourites list opens from handleFavoriteLogin once LoginActivity returns
                // RESULT_OK.
                LoginActivity.showIfNotLogin(this, REQUEST_FAVORITE_LOGIN);
                break;
            case R.id.mine_bind:
                // The bind list opens from handleWeiXinBindLogin after a RESULT_OK login.
                LoginActivity.showIfNotLogin(this, REQUEST_WEIXIN_BIND_LOGIN);
                break;
            case R.id.mine_setting:
                // Passes the flag from the last loaded data.
                SettingActivity.show(getContext(), mHaveNewVersion);
                break;
        }
    }

    @HandleActivityResultOK(REQUEST_FAVORITE_LOGIN)
    public void handleFavoriteLogin(Intent data) {
        // Reached only on RESULT_OK for REQUEST_FAVORITE_LOGIN.
        FavoriteActivity.show(getContext());
    }

    @HandleActivityResultOK(REQUEST_WEIXIN_BIND_LOGIN)
    public void handleWeiXinBindLogin(Intent data) {
        // Reached only on RESULT_OK for REQUEST_WEIXIN_BIND_LOGIN.
        WeiXinBindListActivity.show(getContext());
    }
}
