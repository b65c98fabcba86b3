package com.jalrera.jiejie.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalrera.jiejie.user.data.User;
import com.jalrera.library.util.PfUtil;

/**
 * The logged-in user, kept in the preferences as JSON so that the login survives restarts.
 */
public class UserManager {
    private static final String PREF_LOGIN_USER = "UserManager.loginUser";
    private static final String ACTION_LOGIN_CHANGED = "com.jalrera.jiejie.action.LOGIN_CHANGED";
    private static final Gson GSON = new Gson();

    private static String sUserJson;
    private static User sUser;

    public interface OnUserStatusChangedListener {
        void onLoginChanged(@Nullable User currentLoginUser);
    }

    /**
     * The stored user; the same instance as long as the stored JSON is unchanged, so changes made
     * to it are seen by later calls.
     */
    @Nullable
    public static synchronized User getLoginUser() {
        String json = PfUtil.getInstance().getString(PREF_LOGIN_USER, null);
        if (!TextUtils.equals(json, sUserJson)) {
            sUserJson = json;
            sUser = json == null ? null : GSON.fromJson(json, User.class);
        }
        return sUser;
    }

    public static synchronized void setLoginUser(User user) {
        sUserJson = GSON.toJson(user);
        sUser = user;
        PfUtil.getInstance().putString(PREF_LOGIN_USER, sUserJson);
    }

    public static synchronized void quitLogin() {
        sUserJson = null;
        sUser = null;
        PfUtil.getInstance().putString(PREF_LOGIN_USER, null);
    }

    public static boolean hasLogin() {
        User user = getLoginUser();
        return user != null && !TextUtils.isEmpty(user.UserId) && !TextUtils.isEmpty(user.Sign);
    }

    public static boolean hasFirstLogin() {
        User user = getLoginUser();
        return user != null && user.isFirstLogin();
    }

    /** "" when nobody is logged in. */
    public static String getLoginUserId() {
        User user = getLoginUser();
        return user == null || user.UserId == null ? "" : user.UserId;
    }

    /** "" when nobody is logged in. */
    public static String getLoginSign() {
        User user = getLoginUser();
        return user == null || user.Sign == null ? "" : user.Sign;
    }

    public static void notifyLoginChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_LOGIN_CHANGED));
    }

    public static BroadcastReceiver registerUserStatusChangedReceiver(Context context,
                                                                      final OnUserStatusChangedListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onLoginChanged(getLoginUser());
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_LOGIN_CHANGED));
        return receiver;
    }

    public static void unregisterUserStatusChangedReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
