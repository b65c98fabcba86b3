/*
 * Checks two things on the game detail screen. The screen must keep its game id when it is
 * recreated. A collect tap made while logged out must go through login and then finish on its own
 * once the OK result comes back.
 */
package com.jalrera.jiejie.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.user.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** @ViewById, @SaveState and @HandleActivityResultOK on the real game detail screen. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailStateTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void keepsItsGameThroughRecreationAndCollectsOnceLoggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        GameDetailActivity.show(app, "103");
        // The activity is built from the intent that show() started, so the controller owns it and
        // can recreate it below.
        ActivityController<GameDetailActivity> controller =
                Robolectric.buildActivity(GameDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ApiRule.idleUntil("the game", () -> "农场小镇".contentEquals(controller.get().getTitle()));

        // the recreated screen reads its game id only from the saved state
        controller.recreate();
        GameDetailActivity detail = controller.get();
        View root = detail.getWindow().getDecorView();
        // Waiting on the title line shows that the recreated screen loaded the same game 103.
        ApiRule.idleUntil("the game again", () -> ApiRule.texts(root).contains("农场小镇\n"));

        // While logged out, collect starts LoginActivity for a result instead of calling the
        // server.
        detail.findViewById(R.id.collect).performClick();
        Intent login = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logging in before the OK result is delivered lets the result handler collect at once.
        // The favourite then appears on the server and the button switches to the uncollect text.
        api.login();
        shadowOf(detail).receiveResult(login, Activity.RESULT_OK, null);
        ApiRule.idleUntil("the favourite", () -> api.server.favorites(ApiRule.MOBILE).contains("103"));
        ApiRule.idleUntil("the button", () -> ApiRule.texts(root).contains(detail.getString(R.string.game_detail_uncollect)));
    }
}
