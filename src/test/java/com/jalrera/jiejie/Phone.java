package com.jalrera.jiejie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the phone does around the app in the download tests: its package installer, and time passing. */
public final class Phone {
    private Phone() {
    }

    /** Installs (or updates) a package with a launcher activity, and broadcasts it as the system does. */
    public static void install(String pkg, int versionCode) {
        boolean update = JieJieApplication.app().isAppInstalled(pkg);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        pm.installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".MainActivity";
        pm.addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
        broadcast(update ? Intent.ACTION_PACKAGE_REPLACED : Intent.ACTION_PACKAGE_ADDED, pkg);
    }

    public static void uninstall(String pkg) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(pkg);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, pkg);
    }

    private static void broadcast(String action, String pkg) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ApiRule.idleUntil with the clock moving on a second every tenth round: the screens poll the downloads each second. */
    public static void waitFor(String what, BooleanSupplier condition) {
        int[] round = {0};
        ApiRule.idleUntil(what, () -> {
            if (++round[0] % 10 == 0) {
                shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            }
            return condition.getAsBoolean();
        });
    }
}
