/*
 * Shows the confirmation dialogs shared by screens; its one helper gates an action on the network
 * type.
 */
package com.jalrera.jiejie.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalrera.library.util.NetUtil;

public final class DialogUtil {
    /**
     * Only static helpers, so no instances.
     */
    private DialogUtil() {
    }

    /**
     * Runs the action at once on Wi-Fi. Otherwise the user first confirms that mobile data may be
     * used.
     */
    public static void runOnWifiOrAlert(Context context, final Runnable runnable) {
        // On Wi-Fi the action runs synchronously on the caller's thread before this method
        // returns.
        if (NetUtil.isWifi(context)) {
            runnable.run();
            return;
        }
        // Cancel has no listener, so it only dismisses the dialog and the action is dropped.
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage("当前不是Wi-Fi网络，继续下载将使用手机流量，是否继续？")
                .setNegativeButton("取消", null)
                .setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the main thread when the user confirms; nothing runs if the
                        // dialog is dismissed in any other way.
                        runnable.run();
                    }
                })
                .show();
    }
}
