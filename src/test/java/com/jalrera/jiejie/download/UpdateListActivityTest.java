package com.jalrera.jiejie.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.Phone;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.UninstalledDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateListActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void updateDownloadsAndTheInstallOffersToRemoveTheOriginal() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Phone.install("com.example.farm", 1);
        Phone.install("com.example.farm.jalrera", 10);
        FragmentActivity activity = Robolectric.buildActivity(UpdateListActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        ApiRule.idleUntil("the update", () -> ApiRule.texts(root).contains("农场小镇"));
        assertTrue(ApiRule.texts(root).contains("跑酷小子"));

        // on Wi-Fi the update starts at once, and its end opens the installer
        root.findViewById(R.id.download).performClick();
        Phone.waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shadowOf(app).getNextStartedActivity().getData().getPath().endsWith(".apk"));
        Phone.install("com.example.farm.jalrera", 12);
        Phone.waitFor("the offer", () -> offer(activity) != null);
        offer(activity).getView().findViewById(R.id.tv_download).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.farm", uninstall.getDataString());
    }

    private static Fragment offer(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UninstalledDialogFragment && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }
}
