/*
 * Starts system activities that install, open or uninstall apps, and asks the PackageManager
 * whether a package is installed. Each starter adds FLAG_ACTIVITY_NEW_TASK, so any Context can
 * call it, not only an activity.
 */
package com.jalrera.library.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class AppUtil {
    private AppUtil() {
    }

    public static void installApp(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(apkPath));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 on no file: URI may leave the app; the installer reads the file through the app's provider.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", new File(apkPath));
            // Lets the installer read the content URI; getUriForFile only accepts the authority
            // packageName + ".files" if the app declares a FileProvider with it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Returns false when the package has no launcher activity. */
    public static boolean openApp(Context context, String packageName) {
        // Also null for a package that is not installed, so false covers that case too.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public static void uninstallApp(Context context, String packageName) {
        // The "package:" URI names the package that the system uninstall screen offers to remove.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 ask for basic info only; only NameNotFoundException is taken to mean the
            // package is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
