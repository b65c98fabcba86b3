// Stand-in for the Tencent XG push SDK (not served by any registry). The SDK reaches the app through
// broadcasts to its XGPushBaseReceiver subclass; this stand-in reads the same kind of broadcast:
// ACTION_PUSH_MESSAGE carries a pass-through message (EXTRA_TITLE, EXTRA_CONTENT, EXTRA_CUSTOM_CONTENT),
// ACTION_FEEDBACK an operation result (EXTRA_FEEDBACK_TYPE, EXTRA_CODE) or a shown/clicked notification.
// Declare the subclass in the manifest with both actions; XGPushManager sends them to this package.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String EXTRA_FEEDBACK_TYPE = "feedback_type";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ACTION_TYPE = "action_type";

    public static final int FEEDBACK_REGISTER = 1;
    public static final int FEEDBACK_UNREGISTER = 2;
    public static final int FEEDBACK_NOTIFICATION_SHOWED = 3;
    public static final int FEEDBACK_NOTIFICATION_CLICKED = 4;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(title, content, customContent));
        } else if (ACTION_FEEDBACK.equals(intent.getAction())) {
            int code = intent.getIntExtra(EXTRA_CODE, 0);
            switch (intent.getIntExtra(EXTRA_FEEDBACK_TYPE, 0)) {
                case FEEDBACK_REGISTER:
                    onRegisterResult(context, code, new XGPushRegisterResult());
                    break;
                case FEEDBACK_UNREGISTER:
                    onUnregisterResult(context, code);
                    break;
                case FEEDBACK_NOTIFICATION_SHOWED:
                    onNotifactionShowedResult(context, new XGPushShowedResult(title, content, customContent,
                            intent.getIntExtra(EXTRA_ACTION_TYPE, 0)));
                    break;
                case FEEDBACK_NOTIFICATION_CLICKED:
                    onNotifactionClickedResult(context, new XGPushClickedResult(title, content, customContent));
                    break;
            }
        }
    }

    public abstract void onRegisterResult(Context context, int code, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int code);

    public abstract void onSetTagResult(Context context, int code, String tag);

    public abstract void onDeleteTagResult(Context context, int code, String tag);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
