package com.jalrera.jiejie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.jiejie.user.UserManager;
import com.jalrera.jiejie.user.data.User;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stub.server.ApiServer;

/** The API stand-in on this machine for one test, with api.base pointing the app at it. */
public class ApiRule extends ExternalResource {
    public static final String MOBILE = "13800000000";

    public ApiServer server;

    @Override
    protected void before() throws Exception {
        // a new start of the app: no receivers left behind by the screens of an earlier test
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        server = ApiServer.start();
        System.setProperty("api.base", server.baseUrl());
    }

    @Override
    protected void after() {
        System.clearProperty("api.base");
        server.stop();
    }

    /** Logs the seeded account in, as LoginActivity leaves it. */
    public void login() {
        String[] session = server.session(MOBILE);
        User user = new User();
        user.UserId = session[0];
        user.Sign = session[1];
        UserManager.setLoginUser(user);
    }

    /** Runs the main looper until the condition holds (answers arrive from worker threads), at most 10 s. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts that the view tree shows, one a line (none for a view not there yet). */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collectTexts(view, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
