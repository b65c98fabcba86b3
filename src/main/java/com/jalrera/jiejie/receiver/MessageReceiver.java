/*
 * Receives pass-through push messages, shows each one as a system notification and reports its
 * receipt to the server. onTextMessage parses the custom content JSON into PushCustomContentData,
 * builds a notification with vibration and the default sound, and attaches a broadcast to
 * MessageClickReceiver carrying Url, Type and PushDataId. Types 1 to 4 each reuse one fixed
 * notification ID, so a newer message of that type replaces the older one, while type 5 gets a
 * fresh ID every time. The other callbacks only log.
 */
package com.jalrera.jiejie.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.PushCustomContentData;
import com.jalrera.library.DLog;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.TaskStarter;

public class MessageReceiver extends XGPushBaseReceiver {

    /**
     * Fixed IDs for types 1 to 4; posting again with the same ID replaces the notification already
     * shown.
     */
    private static final int NOTIFICATIONS_ID_TYPE1 = 100000;//您绑定的手机需要充值

    private static final int NOTIFICATIONS_ID_TYPE2 = 100001;//预约游戏可以玩了
    private static final int NOTIFICATIONS_ID_TYPE3 = 100002;//您绑定的游戏时间快用完了
    private static final int NOTIFICATIONS_ID_TYPE4 = 100003;//您绑定的游戏有新的更新
    /**
     * Base ID for type 5; sNotificationIdAppend is added to it so that custom-content
     * notifications stack instead of replacing one another.
     */
    private static final int NOTIFICATIONS_ID_TYPE5 = 100004;//网站发布的自定义内容

    /**
     * Static, so the offset keeps growing across messages for the life of the process and starts
     * again at 0 when the process restarts.
     */
    private static int sNotificationIdAppend = 0;


    /**
     * 游戏开始通知
     **/
    private final int PUSH_TYPE_GAME_START = 1;
    /**
     * APK安装完毕通知
     **/
    private final int PUSH_TYPE_APK_INSTALL = 2;
    /**
     * APK卸载完毕通知
     **/
    private final int PUSH_TYPE_APK_UNINSTALL = 3;

    /**
     * 注册结果，请求后台注册的结果
     *
     * @param context 上下文
     * @param code    错误码。 0表示注册成功，非0代表失败
     * @param message 消息
     */
    @Override
    public void onRegisterResult(Context context, int code, XGPushRegisterResult message) {
        DLog.log("onRegisterResult");
    }

    /**
     * 反注册结果，请求后台取消注册的结果
     *
     * @param context 上下文
     * @param code    错误码。 0表示注册成功，非0代表失败
     */
    @Override
    public void onUnregisterResult(Context context, int code) {
        DLog.log("onUnregisterResult");
    }

    /**
     * 设置标签结果，请求后台设置标签的结果
     *
     * @param context 上下文
     * @param code    错误码。 0表示注册成功，非0代表失败
     * @param tags    标签
     */
    @Override
    public void onSetTagResult(Context context, int code, String tags) {
        DLog.log("onSetTagResult");
    }

    /**
     * 删除标签结果，请求后台删除标签的结果
     *
     * @param context 上下文
     * @param code    错误码。 0表示注册成功，非0代表失败
     * @param tags    标签
     */
    @Override
    public void onDeleteTagResult(Context context, int code, String tags) {
        DLog.log("onDeleteTagResult");
    }

    /**
     * 收到消息的回调，如果是通知消息，sdk会在通知栏上展示通知，不论app是否活着都会展示<br>
     * 如果是点透消息，需要app自己处理，只有在app活着的情况能收到
     *
     * @param context 上下文
     * @param message 消息
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {

        DLog.log("onTextMessage xgPushTextMessage = " + message.getCustomContent());
        DLog.log("onTextMessage getContent = " + message.getContent());
        DLog.log("onTextMessage getTitle = " + message.getTitle());
        DLog.log("onTextMessage getCustomContent = " + message.getCustomContent());

        // Title and text come from the message itself; the custom content only supplies the
        // routing data below.
        String notifiyContent = message.getContent();
        String customContent = message.getCustomContent();
        Gson gson = new Gson();
        // Gson maps the custom JSON onto PushCustomContentData, and Type and PushDataId are then
        // turned into strings for the Bundle and the switch.
        PushCustomContentData data = gson.fromJson(customContent, PushCustomContentData.class);


        String url = data.Url;
        // A Type of 5, for example, becomes "5" and matches the last case below.
        String type = String.valueOf(data.Type);
        String pushDataId = String.valueOf(data.PushDataId);

        DLog.log("url = " + url);
        DLog.log("type = " + type);
        DLog.log("pushDataId = " + pushDataId);

        // An explicit Intent to MessageClickReceiver, which notify wraps in a PendingIntent of its
        // own for each notification.
        Intent it = new Intent(context, MessageClickReceiver.class);//点击后发送的广播

        Bundle bundle = new Bundle();
        bundle.putString("Url", url);
        bundle.putString("Type", type);
        bundle.putString("PushDataId", pushDataId);

        it.putExtras(bundle);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // The pattern alternates off and on: wait 100 ms, vibrate 200 ms, wait 300 ms, vibrate 400
        // ms.
        long[] vibrate = {100, 200, 300, 400};
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Whichever case runs uses this one builder, and notify adds the content intent to it
        // last.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.app_icon)
                        .setVibrate(vibrate)
                        .setSound(alarmSound)
                        .setAutoCancel(true)
                        .setContentTitle(message.getTitle())
                        .setContentText(notifiyContent);


        // A Type outside "1" to "5" shows no notification, but the receipt report below still
        // runs.
        switch (type) {
            case "1":
                notify(context, mNotifyMgr, NOTIFICATIONS_ID_TYPE1, mBuilder, it);
                break;
            case "2":
                notify(context, mNotifyMgr, NOTIFICATIONS_ID_TYPE2, mBuilder, it);
                break;
            case "3":
                notify(context, mNotifyMgr, NOTIFICATIONS_ID_TYPE3, mBuilder, it);
                break;
            case "4":
                notify(context, mNotifyMgr, NOTIFICATIONS_ID_TYPE4, mBuilder, it);
                break;
            case "5":
                // Post-increment, so the first type 5 message uses 100004, the next 100005, and so
                // on.
                notify(context, mNotifyMgr, NOTIFICATIONS_ID_TYPE5 + sNotificationIdAppend++, mBuilder, it);
                break;
        }

        // A PushDataId of "0" skips the receipt report, matching the check in
        // MessageClickReceiver.
        if(!pushDataId.equals("0")){

            JieJieParams params = new JieJieParams("Device", "updatePushTime");
            params.put("Type", type);
            params.put("PushDataId", pushDataId);
            // 1: 收到
            params.put("Action", 1);

            TaskStarter starter = new TaskStarter(context);
            starter.startTask("https://api.example/", params, new JieJieCallback<JsonVoid>() {
                @Override
                public void previewCache(JsonVoid resultData) {

                }

                @Override
                public void success(JsonVoid resultData, @Nullable String info) {
                    DLog.log("MessageReceiver success");
                }

            });

        }

    }

    /**
     * Shows the notification with a PendingIntent of its own (its request code is the notification
     * ID), so a tap opens this push's Url and reports its PushDataId.
     */
    private static void notify(Context context, NotificationManager manager, int id, NotificationCompat.Builder builder, Intent intent) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the same
        // request code, so for types 1 to 4 a tap reports the latest message of that type.
        builder.setContentIntent(PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        manager.notify(id, builder.build());
    }

    /**
     * 通知被点击的回调
     *
     * @param context 上下文
     * @param message 消息
     */
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
        DLog.log("onNotifactionClickedResult");
    }

    /**
     * 通知展示的回调
     *
     * @param context 上下文
     * @param message 消息
     */
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult message) {
        DLog.log("onNotifactionShowedResult");

        DLog.log("xgPushShowedResult.getNotificationActionType = " + message.getNotificationActionType());
        DLog.log("xgPushShowedResult.getCustomContent = " + message.getCustomContent());
    }
}
