/*
 * Sends push messages through the push SDK's broadcast path and checks the notifications Android
 * then holds. It also checks the receipts each message reports to the server and where tapping a
 * notification leads. push builds the custom payload of message id, type and url, sends it, and
 * drains the main looper so the receiver has run before any check. Each test first registers the
 * install in @Before, as the main screen does.
 */
package com.jalrera.jiejie.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.library.util.PhoneInfoUtil;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A pass-through push message, delivered as the push SDK's broadcast, becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {
    @Rule
    public ApiRule api = new ApiRule();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow keeps every posted notification, keyed by its id.
     */
    private final ShadowNotificationManager mNotifications =
            shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));

    /** The install is registered with the push service, as the main screen does. */
    @Before
    public void register() {
        XGPushManager.registerPush(mApp, null);
    }

    private void push(String title, int id, int type, String url) {
        // The url is put into the JSON as it is, so it must not contain a quote or a backslash.
        XGPushManager.sendTextMessage(mApp, title, title + "，点击查看", "{\"PushDataId\":" + id + ",\"Type\":" + type
                + ",\"Url\":\"" + url + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Notification n) {
        // A missing title becomes the text null, so a comparison fails instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void eachNotificationOpensItsOwnUrl() throws Exception {
        String device = PhoneInfoUtil.getDeviceId(mApp);
        push("预约游戏可以玩了", 7, 2, "http://app.gamebox.example/game/info?id=101");
        push("活动一", 8, 5, "http://app.gamebox.example/game/info?id=102");
        // A type-2 message is posted under id 100001, matching the rule the next test checks for
        // types 1 to 4.
        Notification n = mNotifications.getNotification(100001);
        assertEquals("预约游戏可以玩了", title(n));
        assertEquals("预约游戏可以玩了，点击查看", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Each message reports action 1 for its own id, keyed by this device's id.
        ApiRule.idleUntil("the receipts", () -> Integer.valueOf(1).equals(api.server.pushAction(device, "7"))
                && Integer.valueOf(1).equals(api.server.pushAction(device, "8")));

        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(GameDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The game id comes from the url's id query parameter, here 101.
        assertEquals("101", opened.getExtras().getString("GameId"));
        // A click raises only the clicked message's action, from 1 to 2; message 8 stays at 1.
        ApiRule.idleUntil("the click report", () -> Integer.valueOf(2).equals(api.server.pushAction(device, "7")));
        assertEquals(Integer.valueOf(1), api.server.pushAction(device, "8"));
    }

    @Test
    public void notificationIdFollowsTheType() {
        String[] titles = {"绑定的手机需要充值", "预约游戏可以玩了", "游戏时间快用完了", "游戏有新的更新", "活动一", "活动二", "未知"};
        int[] types = {1, 2, 3, 4, 5, 5, 6};
        for (int i = 0; i < titles.length; i++) {
            push(titles[i], 0, types[i], "http://app.gamebox.example/index");
        }
        // Types 1 to 4 get fixed ids from 100000 upward, so type 3 lands on 100002.
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], title(mNotifications.getNotification(100000 + i)));
        }
        // each custom message gets an id of its own; an unknown type shows nothing
        List<String> shown = new ArrayList<>();
        for (Notification n : mNotifications.getAllNotifications()) {
            shown.add(title(n));
        }
        // Both lists are sorted, since the order of getAllNotifications is not relied on.
        Collections.sort(shown);
        // The first six titles are expected: both type-5 messages are shown, and the type-6 one is
        // not.
        List<String> expected = new ArrayList<>(Arrays.asList(titles).subList(0, 6));
        Collections.sort(expected);
        assertEquals(expected, shown);
    }
}
