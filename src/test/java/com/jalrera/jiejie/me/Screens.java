/*
 * Helpers that act on Robolectric screens the way a user would: read all shown text, tap by
 * visible label, wait with the main looper's clock moving, type the admin password into its dialog
 * and install a package with its broadcast. Started activities are read through next(), which
 * takes each intent off the application's queue, so successive calls see successive starts.
 */
package com.jalrera.jiejie.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** A user's hands on the screens of the mine tab's tests. */
public final class Screens {
    private Screens() {
    }

    /**
     * All shown text of the activity's window, joined as ApiRule.texts does.
     */
    public static String texts(Activity activity) {
        return ApiRule.texts(activity.getWindow().getDecorView());
    }

    /** Taps the nearest clickable view around the first shown text. */
    public static void tap(View root, String text) {
        // A text that is not shown makes find return null, and the loop then throws, failing the
        // test.
        View v = find(root, text);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search: the view itself must match the whole text exactly, then children are
     * tried in order, skipping any child that is not VISIBLE together with its subtree; the first
     * match stops the loop. The root's own visibility is not checked.
     */
    private static View find(View v, String text) {
        View found = v instanceof TextView && ((TextView) v).getText().toString().equals(text) ? v : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = ((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE ? find(((ViewGroup) v).getChildAt(i), text) : null;
        }
        return found;
    }

    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Moves the main looper's clock forward by the given seconds, running what falls due; 0 runs
     * only what is already due.
     */
    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** ApiRule.idleUntil with the clock running, for frames and polls. */
    public static void until(String what, BooleanSupplier condition) {
        ApiRule.idleUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * Idles first so the fragment tagged dialog has its view, then types the password and
     * confirms.
     */
    public static void adminPassword(FragmentActivity activity, String pwd) {
        idle(0);
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        ((EditText) dialog.findViewById(R.id.input_pwd)).setText(pwd);
        dialog.findViewById(R.id.confirm).performClick();
    }

    /** Installs a package on this phone as the system does, with its broadcast. */
    public static void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The shadow package manager records the package; the ADDED broadcast with its package:
        // URI lets receivers react, and idle(0) delivers it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        idle(0);
    }
}
