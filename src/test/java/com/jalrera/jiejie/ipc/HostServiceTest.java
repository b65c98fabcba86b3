/*
 * Plays the managed game's side of the Messenger protocol against HostService, bound directly
 * through onBind. Every request carries the game's package and a replyTo Messenger whose
 * main-looper handler copies replies into mReplies. Queries and unlock requests wait for one new
 * reply. Start and stop notices get none, so their effect is checked on the server instead. The
 * media info provider records every source a player is given into mPlayed, so voice warnings can
 * be counted without real playback.
 */
package com.jalrera.jiejie.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.library.util.PhoneInfoUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A managed game binds HostService through a Messenger, as the games on this phone do, and plays its side. */
@RunWith(RobolectricTestRunner.class)
public class HostServiceTest {
    private static final String GAME = "com.example.farm.jalrera";
    /**
     * The what codes of the requests the game sends.
     */
    private static final int QUERY_LOCK = 1, NOTIFY_STOP = 2, REQUEST_UNLOCK = 3, NOTIFY_START = 4;
    /**
     * The arg1 values of the service's replies: information, locked, unlocked.
     */
    private static final int INFO = 0, LOCK = 1, UNLOCK = 2;

    @Rule
    public ApiRule api = new ApiRule();

    /**
     * Reply copies in arrival order. send reads the one at the index that the list's size had
     * before its own request.
     */
    private final List<Message> mReplies = new ArrayList<>();
    private final List<Object> mPlayed = Collections.synchronizedList(new ArrayList<>());
    private Application mApp;
    private Messenger mService;
    private String mDevice;

    @Before
    public void bind() {
        mApp = RuntimeEnvironment.getApplication();
        // Creating the service and calling onBind directly gives its binder, so messages reach the
        // service's handler without a bindService round trip.
        mService = new Messenger(Robolectric.buildService(HostService.class).create().get().onBind(new Intent()));
        mDevice = PhoneInfoUtil.getDeviceId(mApp);
        // MediaInfo(0, 0) gives each source zero duration and no preparation delay. The recorded
        // sources are only counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mPlayed.add(source);
            return new ShadowMediaPlayer.MediaInfo(0, 0);
        });
    }

    /** Sends what with the game's package and the given extras; waits for the reply of a query or an unlock. */
    private Message send(int what, Bundle data) throws Exception {
        data.putString("package", GAME);
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        // Message.obtain(m) copies the reply, because the looper recycles m once the handler
        // returns.
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> mReplies.add(Message.obtain(m))));
        int count = mReplies.size();
        mService.send(msg);
        // Start and stop notices are one-way, so there is nothing to wait for.
        if (what == NOTIFY_STOP || what == NOTIFY_START) {
            return null;
        }
        ApiRule.idleUntil("the service's reply", () -> mReplies.size() > count);
        return mReplies.get(count);
    }

    private Message query(boolean hasLocked) throws Exception {
        Bundle data = new Bundle();
        data.putBoolean("hasLocked", hasLocked);
        return send(QUERY_LOCK, data);
    }

    private Message unlock(String pwd) throws Exception {
        Bundle data = new Bundle();
        data.putString("pwd", pwd);
        data.putInt("timeValue", 10);
        return send(REQUEST_UNLOCK, data);
    }

    @Test
    public void lockService() throws Exception {
        // Logged out, a query is answered with a lock and arg2 110.
        Message reply = query(false);
        assertEquals(LOCK, reply.arg1);
        assertEquals(110, reply.arg2);

        // Logged in with the farm game forbidden on this phone, the lock reply carries 202 and the
        // voice text.
        api.login();
        api.server.setForbidden(mDevice, GAME, 0);
        reply = query(false);
        assertEquals(LOCK, reply.arg1);
        assertEquals(202, reply.arg2);
        assertEquals("玩得太久啦，休息一下眼睛吧", reply.getData().getString("text"));

        // A wrong password returns INFO with the error text and not a lock state. The right one
        // unlocks, and a query afterwards reports UNLOCK too.
        reply = unlock("123456");
        assertEquals(INFO, reply.arg1);
        assertEquals("管理密码错误", reply.getData().getString("info"));
        assertEquals(UNLOCK, unlock("888888").arg1);
        assertEquals(UNLOCK, query(false).arg1);

        send(NOTIFY_START, new Bundle());
        ApiRule.idleUntil("Game/start", () -> api.server.playing(mDevice).contains(GAME));
        Bundle times = new Bundle();
        // A session from 10 minutes ago to 5 minutes ago.
        times.putLong("start", System.currentTimeMillis() - 600000);
        times.putLong("end", System.currentTimeMillis() - 300000);
        send(NOTIFY_STOP, times);
        ApiRule.idleUntil("Game/addHistory", () -> api.server.history(mDevice).size() == 1);
        // After the stop notice the game is recorded in history and is no longer listed as
        // playing.
        assertTrue(api.server.playing(mDevice).isEmpty());

        // the game's process ends and tells the app by broadcast
        mApp.sendBroadcast(new Intent(HostReceiver.ACTION_CLIENT_EXIT).setPackage(mApp.getPackageName())
                .putExtras(times));
        // Idling delivers the broadcast to HostReceiver, which starts the service. Robolectric
        // does not run started services by itself, so the test feeds that intent to a new
        // service's onStartCommand.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(HostService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
        ApiRule.idleUntil("the exit's history", () -> api.server.history(mDevice).size() == 2);
        // The exit broadcast carried the same times as the stop notice, so the two history entries
        // are equal.
        assertEquals(api.server.history(mDevice).get(0), api.server.history(mDevice).get(1));
    }

    @Test
    public void voiceWarningsOnlyInTheirWindowsAndOnlyWhileUnlocked() throws Exception {
        api.login();
        // With 250, 345 or 700 left, a query reports UNLOCK and no warning is played.
        for (int left : new int[]{250, 345, 700}) {
            api.server.unlockFor(mDevice, GAME, left);
            assertEquals(UNLOCK, query(false).arg1);
        }
        // Only the queries at 315 and 615 can warn. Three queries there and a total of exactly two
        // played sounds mean one of the two 315 queries plays nothing.
        api.server.unlockFor(mDevice, GAME, 315);
        query(true);
        query(false);
        api.server.unlockFor(mDevice, GAME, 615);
        query(false);
        ApiRule.idleUntil("two warnings", () -> mPlayed.size() == 2);
        List<String> served = api.server.audioServed();
        Collections.sort(served);
        // The served texts are sorted because the two warnings may be fetched in either order.
        assertEquals(Arrays.asList("游戏时间还剩10分钟", "游戏时间还剩5分钟"), served);
    }

    @Test
    public void lockVoiceSevenSecondsAfterAFirstLock() throws Exception {
        api.login();
        api.server.setForbidden(mDevice, GAME, 0);
        // A first lock plays no voice at once. The voice only comes after 7 seconds of main-looper
        // time, and exactly one is played.
        query(true);
        query(false);
        assertTrue(mPlayed.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
        ApiRule.idleUntil("the lock voice", () -> mPlayed.size() == 1);
        assertEquals(Collections.singletonList("玩得太久啦，休息一下眼睛吧"), api.server.audioServed());

        // Requests now go to a local address that the test expects to be unreachable. The service
        // still replies with a lock, but with arg2 0 and no text.
        System.setProperty("api.base", "http://127.0.0.1:1/");
        Message reply = query(false);
        assertEquals(LOCK, reply.arg1);
        assertEquals(0, reply.arg2);
        assertNull(reply.getData().getString("text"));
    }
}
