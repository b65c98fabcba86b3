package com.jalrera.jiejie;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.jalrera.jiejie.receiver.ApkInstallAndUninstallReceiver;
import com.jalrera.jiejie.statistic.StatisticUploadTask;
import com.jalrera.library.RootApplication;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JieJieApplication extends RootApplication {
    /**
     * Package names of the installed apps. Receivers change it on the main thread while request
     * params read it on workers, so it is a concurrent set, replaced whole on each fetch.
     */
    private volatile Set<String> mInstalledPackages = newPackageSet();

    public static JieJieApplication app() {
        return (JieJieApplication) getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fetchInstalledPackages();
        // The package receivers hear package changes while the app runs.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(new PackageChangeReceiver(), filter);
        registerReceiver(new ApkInstallAndUninstallReceiver(), filter);
        // The daily upload of the usage log; the task itself keeps it to once a day on Wi-Fi.
        new StatisticUploadTask().start();
    }

    public Set<String> getInstalledPackages() {
        return mInstalledPackages;
    }

    public void fetchInstalledPackages() {
        Set<String> packages = newPackageSet();
        for (PackageInfo info : getPackageManager().getInstalledPackages(0)) {
            packages.add(info.packageName);
        }
        mInstalledPackages = packages;
    }

    public boolean isAppInstalled(String packageName) {
        return packageName != null && mInstalledPackages.contains(packageName);
    }

    private static Set<String> newPackageSet() {
        return Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    }
}
