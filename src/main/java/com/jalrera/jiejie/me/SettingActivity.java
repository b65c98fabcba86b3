/*
 * Settings screen built from a list of rows in a RecyclerView. Each SettingItem pairs a title, a
 * row kind that picks the layout and the binding, and an ItemClickListener that runs when the row
 * is tapped. Some rows go through LoginActivity.showIfNotLogin with a request code. A
 * @HandleActivityResultOK method tagged with the same code then opens the target screen. The
 * logout row is kept as the last entry only while a user is logged in. A receiver registered in
 * onCreate and a check in onResume add or remove it. onActivityResult also forwards every result
 * to the share SDK.
 */
package com.jalrera.jiejie.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.dialog.ConfirmLogoutDialog;
import com.jalrera.jiejie.me.data.AppUpdateData;
import com.jalrera.jiejie.user.ChangeAdminPwdActivity;
import com.jalrera.jiejie.user.LoginActivity;
import com.jalrera.jiejie.user.UserManager;
import com.jalrera.jiejie.user.data.User;
import com.jalrera.jiejie.web.WebViewActivity;
import com.jalrera.library.DLog;
import com.jalrera.library.HandleActivityResultOK;
import com.jalrera.library.ViewById;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.util.ManifestMetaDataUtil;

import java.util.ArrayList;

public class SettingActivity extends JieJieActivity {

    /**
     * Each code links one row's listener to the handler method annotated with the same value, so
     * the values must stay distinct.
     */
    private static final int REQUEST_MANAGER_PWD_LOGIN = 1;
    private static final int REQUEST_NOTIFICATION_SETTING_LOGIN = 2;
    private static final int REQUEST_CHANGE_DEVICE_NAME_LOGIN = 3;

    /**
     * The ordinal of each constant is used as the RecyclerView view type, both in getItemViewType
     * and in onCreateViewHolder. LABEL, and any other value not matched there, gets the label
     * layout.
     */
    enum SettingItemType {
        LABEL,  // 标签
        LEFT,       // 左文本
        CENTER,
        CHECKUPDATE,
    }

    interface ItemClickListener {
        void click();
    }

    /**
     * Read from the "HasNewVersion" extra that show() puts in the bundle, defaulting to false.
     * When true, the check-update row shows its new-version image.
     */
    private boolean hasNewVersion;

    /**
     * Set by the login-status receiver and consumed and reset by onResume, so the logout-row check
     * runs once more when the screen is resumed.
     */
    private boolean mLoginStatusChanged = false;

    private BroadcastReceiver mLoginStatusReceiver;

    public static void show(Context context, boolean hasNewVersion) {

        Bundle bundle = new Bundle();
        bundle.putBoolean("HasNewVersion",hasNewVersion);
        IntentUtil.startActivity(context, SettingActivity.class, bundle);
    }

    @ViewById(R.id.recycler_view)
    private RecyclerView mRecyclerView;
    /**
     * Each instance has its own list. onCreate clears and refills it, and the adapter and click
     * handlers read it directly.
     */
    private ArrayList<SettingItem> mList = new ArrayList<>();
    SettingRecyclerViewAdapter mAdapter;

    /**
     * One row of the list. The title is empty for LABEL rows, and listener is never null because
     * separators use NullClickMethod.
     */
    class SettingItem {
        ItemClickListener listener;
        String title;
        SettingItemType type;

        SettingItem(ItemClickListener listener, String title, SettingItemType type) {
            this.listener = listener;
            this.title = title;
            this.type = type;
        }

        String getTitle() {
            return title;
        }

        ItemClickListener getListener() {
            return listener;
        }

        public SettingItemType getType() {
            return type;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);
        hasNewVersion = getIntent().getBooleanExtra("HasNewVersion",false);
        // Empties the list so it holds exactly the rows added below, in this order. Adapter
        // positions index straight into it.
        mList.clear();
        // LABEL rows with empty titles and no-op listeners act as group separators.
        // onBindViewHolder sets nothing on them.
        mList.add(new SettingItem(new NullClickMethod(), "", SettingItemType.LABEL));

        mList.add(new SettingItem(new UpdateManagePasswordListener(), getString(R.string.setting_update_manage_pwd), SettingItemType.LEFT));
        mList.add(new SettingItem(new ChangeDeviceNameListener(), getString(R.string.device_change_text), SettingItemType.LEFT));
        // 通知配置
        mList.add(new SettingItem(new NotificationSettingListener(), getString(R.string.setting_notification), SettingItemType.LEFT));
        mList.add(new SettingItem(new NullClickMethod(), "", SettingItemType.LABEL));
        mList.add(new SettingItem(new CheckUpdateListener(), getString(R.string.setting_check_update), SettingItemType.CHECKUPDATE));
        mList.add(new SettingItem(new ShareListener(), getString(R.string.setting_share), SettingItemType.LEFT));
        mList.add(new SettingItem(new AboutListener(), getString(R.string.setting_about), SettingItemType.LEFT));


        mList.add(new SettingItem(new NullClickMethod(), "", SettingItemType.LABEL));

        mList.add(new SettingItem(new PrivacyListener(), getString(R.string.title_activity_privacy), SettingItemType.LEFT));


        // The logout row is added last and only when logged in. The receiver and onResume rely on
        // it being the final entry and look only at the last element.
        if (UserManager.hasLogin()) {
            mList.add(new SettingItem(new LogoutListener(), getString(R.string.logout), SettingItemType.CENTER));
        }
        mAdapter = new SettingRecyclerViewAdapter(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);


        // The receiver keeps the trailing CENTER row in step with login state. It checks the last
        // row's type before acting, so a repeated notification neither adds a second logout row
        // nor removes a non-logout row. The list always holds the separator rows, so reading the
        // last index is safe. It also sets mLoginStatusChanged so onResume repeats the same check.
        mLoginStatusReceiver = UserManager.registerUserStatusChangedReceiver(this, new UserManager.OnUserStatusChangedListener() {
            @Override
            public void onLoginChanged(@Nullable User currentLoginUser) {
                mLoginStatusChanged = true;
                DLog.log("Setting login status change");

                if (UserManager.hasLogin()) {
                    if (!mList.get(mList.size() - 1).getType().equals(SettingItemType.CENTER)) {
                        mList.add(new SettingItem(new LogoutListener(), getString(R.string.logout), SettingItemType.CENTER));
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (mList.get(mList.size() - 1).getType().equals(SettingItemType.CENTER)) {
                        mList.remove(mList.size() - 1);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLoginStatusChanged = false;
        // Pairs with the registration in onCreate, using the receiver returned there.
        UserManager.unregisterUserStatusChangedReceiver(this, mLoginStatusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same add-or-remove logic as the receiver. Because the receiver has usually applied the
        // change already, the last-row check normally finds nothing to do. It only acts if the
        // state changed again in between.
        if (mLoginStatusChanged) {
            mLoginStatusChanged = false;
            if (UserManager.hasLogin()) {
                if (!mList.get(mList.size() - 1).getType().equals(SettingItemType.CENTER)) {
                    mList.add(new SettingItem(new LogoutListener(), getString(R.string.logout), SettingItemType.CENTER));
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                if (mList.get(mList.size() - 1).getType().equals(SettingItemType.CENTER)) {
                    mList.remove(mList.size() - 1);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share SDK opens other apps, and their results arrive here, so each one is passed on
        // to UMShareAPI.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Tagged with REQUEST_MANAGER_PWD_LOGIN, so it answers the login started by
     * UpdateManagePasswordListener and opens the admin password screen.
     */
    @HandleActivityResultOK(REQUEST_MANAGER_PWD_LOGIN)
    public void handleManagerPwdLogin(Intent data) {
        ChangeAdminPwdActivity.show(this);
    }


    @HandleActivityResultOK(REQUEST_NOTIFICATION_SETTING_LOGIN)
    public void handleNotificationSettingLogin(Intent data) {
        NotificationSettingActivity.show(this);
    }



    @HandleActivityResultOK(REQUEST_CHANGE_DEVICE_NAME_LOGIN)
    public void changeDeviceNameLogin(Intent data) {
        // Opened with the application context rather than this activity.
        ChangeDeviceNameActivity.show(getApplicationContext());
    }

    public class SettingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context mContext;
        private final LayoutInflater mLayoutInflater;


        public SettingRecyclerViewAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // The viewType is the ordinal returned by getItemViewType. LEFT, CENTER and
            // CHECKUPDATE each get their own layout, and everything else gets the label layout.
            // Every branch uses SettingItemViewHolder, so all rows share its click dispatch.
            if (viewType == SettingItemType.LEFT.ordinal()) {
                holder = new SettingItemViewHolder(mLayoutInflater.inflate(R.layout.item_of_setting_list, parent, false));
            } else if (viewType == SettingItemType.CENTER.ordinal()) {
                holder = new SettingItemViewHolder((mLayoutInflater.inflate(R.layout.logout_item_of_setting_list, parent, false)));
            } else if (viewType == SettingItemType.CHECKUPDATE.ordinal()) {
                holder = new SettingItemViewHolder((mLayoutInflater.inflate(R.layout.item_of_check_update, parent, false)));
            } else {
                holder = new SettingItemViewHolder((mLayoutInflater.inflate(R.layout.label_item_of_setting_list, parent, false)));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Each row is bound by its type. LEFT hides the icon and sets the title, CENTER sets
            // only the title, CHECKUPDATE sets the version image and name, and LABEL rows get no
            // binding.
            SettingItemType type = mList.get(position).getType();
            if (type == SettingItemType.LEFT) {
                ((SettingItemViewHolder) holder).mTvIcon.setVisibility(View.GONE);
                ((SettingItemViewHolder) holder).mTextView.setText(mList.get(position).getTitle());
            } else if(type == SettingItemType.CENTER){
                ((SettingItemViewHolder) holder).mTextView.setText(mList.get(position).getTitle());
            }else if(type == SettingItemType.CHECKUPDATE){
                // The new-version image is made visible only when hasNewVersion is true. The
                // version text comes from ManifestMetaDataUtil.
                if(hasNewVersion){
                    ((SettingItemViewHolder) holder).mNewImage.setVisibility(View.VISIBLE);
                }
                ((SettingItemViewHolder) holder).mVersionName.setText(ManifestMetaDataUtil.getVersionName(getApplicationContext()));
            }
        }


        @Override
        public int getItemViewType(int position) {
            // Returns the ordinal, which onCreateViewHolder compares against each constant's
            // ordinal.
            return mList.get(position).getType().ordinal();
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        class SettingItemViewHolder extends RecyclerView.ViewHolder {
            TextView mTextView;
            ImageView mIvArrow;
            ImageView mTvIcon;
            TextView mVersionName;
            ImageView mNewImage;

            public SettingItemViewHolder(View itemView) {
                super(itemView);
                // A lookup yields null when the inflated layout has no view with that id.
                // onBindViewHolder only touches the fields used by the row's own type.
                mTextView = (TextView) itemView.findViewById(R.id.tv_title);
                mIvArrow = (ImageView) itemView.findViewById(R.id.iv_arrow);
                mTvIcon = (ImageView) itemView.findViewById(R.id.tv_icon);
                mVersionName = (TextView) itemView.findViewById(R.id.check_version_name);
                mNewImage = (ImageView) itemView.findViewById(R.id.my_new_image);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("NormalTextViewHolder", "onClick--> position = " + getAdapterPosition());
                        // getAdapterPosition resolves the tap against the current adapter
                        // position, so rows shifted by adding or removing the logout item still
                        // map to the right entry. While the rows are being refreshed it is
                        // NO_POSITION, and the tap is dropped.
                        if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                            mList.get(getAdapterPosition()).getListener().click();
                        }
                    }
                });
            }
        }

        class LabelItemViewHolder extends RecyclerView.ViewHolder {

            public LabelItemViewHolder(View itemView) {
                super(itemView);
            }
        }

        class LogoutItemViewHolder extends RecyclerView.ViewHolder {

            TextView mTextView;

            public LogoutItemViewHolder(View itemView) {
                super(itemView);
                mTextView = (TextView) itemView.findViewById(R.id.tv_title);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("NormalTextViewHolder", "onClick--> position = " + getAdapterPosition());
                        mList.get(getAdapterPosition()).getListener().click();
                    }
                });
            }
        }
    }

    /**
     * A listener that does nothing, so separator rows can go through the same click dispatch
     * without a null check.
     */
    private class NullClickMethod implements ItemClickListener {

        @Override
        public void click() {

        }
    }

    // 修改管理密码
    private class UpdateManagePasswordListener implements ItemClickListener {

        @Override
        public void click() {
            // Routes through the login check with REQUEST_MANAGER_PWD_LOGIN. The password screen
            // itself is opened by handleManagerPwdLogin when that request returns OK.
            LoginActivity.showIfNotLogin(SettingActivity.this, REQUEST_MANAGER_PWD_LOGIN);
        }
    }


    // 通知配置
    private class NotificationSettingListener implements ItemClickListener {

        @Override
        public void click() {
            // Works the same way with REQUEST_NOTIFICATION_SETTING_LOGIN.
            // handleNotificationSettingLogin then opens NotificationSettingActivity.
            LoginActivity.showIfNotLogin(SettingActivity.this, REQUEST_NOTIFICATION_SETTING_LOGIN);
        }
    }

    // 修改设备名称
    private class ChangeDeviceNameListener implements ItemClickListener {

        @Override
        public void click() {
            // Works the same way with REQUEST_CHANGE_DEVICE_NAME_LOGIN, which
            // changeDeviceNameLogin handles.
            LoginActivity.showIfNotLogin(SettingActivity.this, REQUEST_CHANGE_DEVICE_NAME_LOGIN);
        }
    }

    // 意见反馈
    private class FeedBackListener implements ItemClickListener {

        @Override
        public void click() {
            Intent it = new Intent(SettingActivity.this, FeedbackActivity.class);
            startActivity(it);
        }
    }

    private class PrivacyListener implements ItemClickListener {

        @Override
        public void click() {
            WebViewActivity.show(SettingActivity.this, "https://static.app.example/api/html/privacy.html");
        }
    }

    // 关于我们
    private class AboutListener implements ItemClickListener {

        @Override
        public void click() {
            Intent it = new Intent(SettingActivity.this, AboutActivity.class);
            startActivity(it);
        }
    }

    // 检测更新
    private class CheckUpdateListener implements ItemClickListener {


        @Override
        public void click() {

            // Requests App/checkUpdate behind a progress dialog. previewCache is empty, so only
            // the success result is acted on. That result is handed to CheckUpdateDialogFragment
            // under the "AppUpdateData" key.
            String url = "https://api.app.example/";

            JieJieParams params = new JieJieParams("App", "checkUpdate");

            TaskStarter starter = getTaskStarter();
            JieJieCallback<AppUpdateData> callback = new JieJieCallback<AppUpdateData>() {
                @Override
                public void previewCache(AppUpdateData previewResultData) {

                }

                @Override
                public void success(AppUpdateData appUpdateData, @Nullable String info) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("AppUpdateData", appUpdateData);
                    CheckUpdateDialogFragment.show(fragmentManager, bundle);
                }
            };


            starter.startTaskWithDialog(url, params, callback, null);

        }
    }

    // 分享
    private class ShareListener implements ItemClickListener {

        @Override
        public void click() {
            // Builds a web link with the app name, icon and share text. The share panel offers
            // just the four listed platforms. No callback is set, so share outcomes are not
            // handled here beyond the onActivityResult forwarding.
            UMWeb web = new UMWeb("https://m.app.example/share/app.php");
            web.setTitle(getString(R.string.app_name));
            web.setThumb(new UMImage(SettingActivity.this, R.drawable.app_icon));
            web.setDescription(getString(R.string.share_desc));

            new ShareAction(SettingActivity.this).setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE)
                    .withMedia(web)
                    .setCallback(null)
                    .open();
        }
    }

    private class LogoutListener implements ItemClickListener {

        @Override
        public void click() {
            // The dialog is shown first, and its title and content are set after show().
            final ConfirmLogoutDialog dialog = new ConfirmLogoutDialog(SettingActivity.this);
            dialog.show();
            dialog.setTitle(getString(R.string.prompt));
            dialog.setContent(getString(R.string.confirm_to_logout));

            dialog.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming clears the login, signs the analytics profile out, closes the
                    // dialog and shows a toast, and then broadcasts the change. The broadcast
                    // reaches this activity's own receiver, which removes the trailing logout row.
                    UserManager.quitLogin();
                    MobclickAgent.onProfileSignOff();
                    dialog.dismiss();
                    Toast.makeText(SettingActivity.this, R.string.logout_success, Toast.LENGTH_SHORT).show();
                    UserManager.notifyLoginChanged(SettingActivity.this);
                }
            });
            dialog.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

        }
    }


}
