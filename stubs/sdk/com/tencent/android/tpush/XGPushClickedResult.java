// Stand-in for the Tencent XG push SDK (not served by any registry): a notification the SDK
// reports as clicked.
package com.tencent.android.tpush;

public class XGPushClickedResult extends XGPushTextMessage {
    XGPushClickedResult(String title, String content, String customContent) {
        super(title, content, customContent);
    }
}
