// Stand-in for the Tencent XG push SDK (not served by any registry). registerPush gives this install
// a generated token (kept in private preferences) and reports it to the callback on the main thread
// and to the app's XGPushBaseReceiver; sendTextMessage delivers a message as the push service would,
// only to an install that has registered (holds a token).
// Nothing leaves the machine.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
    private static final String PREFS = "tpush_stand_in";

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        final Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        final String registeredToken = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(registeredToken, 0);
                }
                sendFeedback(app, XGPushBaseReceiver.FEEDBACK_REGISTER);
            }
        });
    }

    public static void sendTextMessage(Context context, String title, String content, String customContent) {
        if (!context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("token")) {
            return;
        }
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TITLE, title)
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content)
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent));
    }

    private static void sendFeedback(Context context, int type) {
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK)
                .setPackage(context.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_FEEDBACK_TYPE, type)
                .putExtra(XGPushBaseReceiver.EXTRA_CODE, 0));
    }
}
