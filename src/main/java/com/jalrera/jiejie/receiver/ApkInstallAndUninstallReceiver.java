/*
 * Reacts to package broadcasts by first refreshing the application's installed-package list, then
 * reporting the change to the server as add, replace or remove for any package other than this
 * app. The broadcast action decides the Op value, and a removal flagged as part of a replace sends
 * nothing. The request goes through TaskStarter with a callback that only logs.
 */
package com.jalrera.jiejie.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.library.DLog;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.TaskStarter;

/**
 * 安装卸载广播接收
 */
public class ApkInstallAndUninstallReceiver extends BroadcastReceiver{


    @Override
    public void onReceive(Context context, Intent intent) {

        // The refresh runs first and for every broadcast, including those about this app itself.
        JieJieApplication.app().fetchInstalledPackages();

        DLog.log("ApkInstallAndUninstallReceiver");
        DLog.log("intent.getAction = " + intent.getAction());
        // The data string has the form package:<name>, so stripping the scheme leaves the bare
        // package name.
        String packageName = intent.getDataString().replace("package:","");
        DLog.log("packageName = " + packageName);

        String myPackageName = context.getApplicationInfo().packageName;

        // Installs, updates and removals of this app itself are never reported.
        if(!myPackageName.equals(packageName)){
            JieJieParams params = new JieJieParams("Device", "packageChange");
            if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
                params.put("Op", "add");
            }else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
                params.put("Op", "replace");
            }else if(intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
                // A removal that is part of an update: the replace broadcast reports it.
                return;
            }else{
                // Any other action, such as a removal, is reported as remove.
                params.put("Op", "remove");
            }
            // Reached only once an Op has been set, so every report carries both fields.
            params.put("PackageName", packageName);


            TaskStarter starter = new TaskStarter(context);
            starter.startTask("https://api.example/", params, new JieJieCallback<JsonVoid>() {
                @Override
                public void previewCache(JsonVoid resultData) {
                    DLog.log("ApkInstallAndUninstallReceiver previewCache");
                }

                @Override
                public void success(JsonVoid resultData, @Nullable String info) {
                    DLog.log("ApkInstallAndUninstallReceiver success");
                }
            });
        }


    }
}
