/*
 * Receives package install, replace and remove broadcasts, plus download-complete and
 * notification-click actions. Install and remove events keep the application's installed-package
 * set current, and installs and replacements also delete the matching download record. A completed
 * download that looks like an APK is handed to the installer, and a notification click opens the
 * download list.
 */
package com.jalrera.jiejie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.jalrera.downloads.DownloadManager;
import com.jalrera.jiejie.download.DownloadListActivity;
import com.jalrera.library.util.AppUtil;

public class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
                // No break here, so a newly added package also goes through
                // handlePackageInstalled, like a replaced one.
                JieJieApplication.app().getInstalledPackages().add(intent.getData().getSchemeSpecificPart());
            case Intent.ACTION_PACKAGE_REPLACED:
                handlePackageInstalled(context, intent);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                JieJieApplication.app().getInstalledPackages().remove(intent.getData().getSchemeSpecificPart());
                break;
            case "com.jalrera.intent.action.DOWNLOAD_COMPLETE":
                handleDownloadComplete(context, intent);
                break;
            case "com.jalrera.intent.action.DOWNLOAD_NOTIFICATION_CLICKED":
                handleNotificationClicked(context, intent);
                break;
        }
    }

    private void handleNotificationClicked(Context context, Intent intent) {
        Intent downloadIntent = new Intent(context, DownloadListActivity.class);
        // A receiver has no activity task to start into, so startActivity needs the new-task flag
        // here.
        downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(downloadIntent);
    }

    private void handleDownloadComplete(Context context, Intent intent) {
        long id = intent.getLongExtra("extra_download_id", 0);
        // 0 is the default when the extra is absent, so it is treated as no download.
        if (id == 0) {
            return;
        }

        DownloadManager downloadManager = new DownloadManager(context);
        Uri uri = downloadManager.getUriForDownloadedFile(id);

        if (uri != null) {
            String path = uri.getPath();
            String mimeType = downloadManager.getMimeTypeForDownloadedFile(id);
            // Installs when the MIME type is the APK type or generic binary, or when the path ends
            // in .apk in any letter case, e.g. Game.APK.
            if (TextUtils.equals(mimeType, "application/vnd.android.package-archive") ||
                    TextUtils.equals(mimeType, "application/octet-stream") ||
                    path.toLowerCase().endsWith(".apk")) {
                AppUtil.installApp(context, path);
            }
        }
    }

    private void handlePackageInstalled(Context context, Intent intent) {
        Uri packageData = intent.getData();
        String packageName = packageData.getSchemeSpecificPart();

        DownloadManager downloadManager = new DownloadManager(context);
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = downloadManager.query(query);

        // 0 means no download matched; only the first row whose extra_id equals the package name
        // is removed.
        long id = 0;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String downloadPackageName = cursor.getString(cursor.getColumnIndex("extra_id"));
                    if (TextUtils.equals(packageName, downloadPackageName)) {
                        id = cursor.getLong(cursor.getColumnIndex("_id"));
                        break;
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        if (id != 0) {
            downloadManager.remove(id);
        }
    }
}
