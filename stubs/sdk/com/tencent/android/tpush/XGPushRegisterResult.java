// Stand-in for the Tencent XG push SDK (not served by any registry): the outcome of a
// registration, passed to XGPushBaseReceiver.onRegisterResult.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
