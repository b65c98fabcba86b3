// Stand-in for the Tencent XG push SDK (not served by any registry): a notification the SDK
// reports as shown.
package com.tencent.android.tpush;

public class XGPushShowedResult extends XGPushTextMessage {
    private final int mNotificationActionType;

    XGPushShowedResult(String title, String content, String customContent, int notificationActionType) {
        super(title, content, customContent);
        mNotificationActionType = notificationActionType;
    }

    public int getNotificationActionType() {
        return mNotificationActionType;
    }
}
