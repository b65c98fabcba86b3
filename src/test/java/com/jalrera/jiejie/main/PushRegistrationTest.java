/*
 * Checks that MainActivity binds the push token with the server until a bind succeeds and does not
 * register again afterwards. The first launch points the API base at an unreachable local port, so
 * the bind fails and its event is written to the statistic log file; the second restores the base
 * and waits for the token_bind_ed preference and the server's stored token. The third launch, with
 * recorded broadcasts cleared, must send no register feedback, and a push sent afterwards must
 * still post a notification.
 */
package com.jalrera.jiejie.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.statistic.Statistic;
import com.jalrera.library.util.PfUtil;
import com.jalrera.library.util.PhoneInfoUtil;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    @Rule
    public ApiRule api = new ApiRule();

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Returns the statistic log as UTF-8 text, or an empty string while no event file exists, so
     * the wait can poll before the first event is written.
     */
    private String eventLog() throws Exception {
        File file = new File(mApp.getFilesDir(), Statistic.LOG_FILE_NAME);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /**
     * True when any broadcast recorded so far is the push library's feedback broadcast with the
     * register type.
     */
    private boolean registered() {
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (XGPushBaseReceiver.ACTION_FEEDBACK.equals(intent.getAction()) && intent.getIntExtra(
                    XGPushBaseReceiver.EXTRA_FEEDBACK_TYPE, 0) == XGPushBaseReceiver.FEEDBACK_REGISTER) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bindsTheTokenUntilItSucceedsThenNoMore() throws Exception {
        // The device id is the key under which the test server keeps the bound token.
        String device = PhoneInfoUtil.getDeviceId(mApp);
        // The original base is kept so the second launch can reach the test server again.
        String stand = System.getProperty("api.base");
        System.setProperty("api.base", "http://127.0.0.1:1/");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ApiRule.idleUntil("the failed bind", () -> {
            try {
                return eventLog().contains("\"d\":\"bindPushToken_fail\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The failure event also names the screen it came from in its b field.
        assertTrue(eventLog().contains("\"b\":\"" + MainActivity.class.getName() + "\""));
        first.pause().stop().destroy();

        System.setProperty("api.base", stand);
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        ApiRule.idleUntil("the bound token", () -> PfUtil.getInstance().getBoolean("token_bind_ed", false));
        // The server holds a 32-character token for this device after the successful bind.
        assertEquals(32, api.server.pushToken(device).length());
        second.pause().stop().destroy();

        // Pending main-thread work from the earlier launches runs first, then the broadcasts are
        // cleared, so only the third launch's broadcasts can be found.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(mApp).clearBroadcastIntents();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(registered());
        // the registration has outlived the closed main screens: a push still arrives
        XGPushManager.sendTextMessage(mApp, "游戏有新的更新", "点击查看", "{\"PushDataId\":0,\"Type\":4,\"Url\":\"\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100003));
    }
}
