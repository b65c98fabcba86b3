/*
 * Handles a tap on a push notification. The broadcast carries Url, Type and PushDataId strings;
 * the Url is opened through UrlRouter and the tap is reported to the server as action 2. A
 * PushDataId of "0" skips the report, the same check MessageReceiver makes before reporting
 * receipt as action 1.
 */
package com.jalrera.jiejie.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.UrlRouter;
import com.jalrera.library.DLog;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.TaskStarter;

public class MessageClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // These extras are the ones MessageReceiver puts into the Intent that it wraps in each
        // notification's PendingIntent.
        Bundle bundle = intent.getExtras();
        String url = bundle.getString("Url");
        String type = bundle.getString("Type");
        String pushDataId = bundle.getString("PushDataId");
        DLog.log("url = " + url);
        DLog.log("pushDataId = " + pushDataId);
        DLog.log("type = " + type);
        // The page opens before the report is started, so navigation does not wait on the request.
        UrlRouter.open(context, url, true);

        if (!pushDataId.equals("0")) {

            JieJieParams params = new JieJieParams("Device", "updatePushTime");
            params.put("Type", type);
            params.put("PushDataId", pushDataId);
            // 2: 点击
            params.put("Action", 2);

            TaskStarter starter = new TaskStarter(context);
            starter.startTask("https://api.example/", params, new JieJieCallback<JsonVoid>() {
                @Override
                public void previewCache(JsonVoid resultData) {

                }

                @Override
                public void success(JsonVoid resultData, @Nullable String info) {
                    DLog.log("MessageClickReceiver success");
                }

            });

        }
    }
}
