/*
 * Exercises the play-time screen: a single-play limit, a daily limit and three switches, all
 * backed by the account's time config on ApiRule's fake server, which starts as "single 30 total 2
 * flags 1,0,0" for ApiRule.MOBILE and holds time slots. Logged out, the screen shows defaults and
 * a tap leads to login; logged in, a change first needs the admin password "888888", unless the
 * account has just signed up. The helpers loginFrom() and loggedIn() produce a logged-in screen,
 * admin() answers the password dialog and picker() waits for the choice list. state() renders what
 * the screen shows as one string, such as "30分钟 2小时 on off off", so every test can compare it with
 * the server's config. Each password or picker step needs the main looper idled, or a wait, before
 * its dialog fragment can be found.
 */
package com.jalrera.jiejie.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.BottomItemSelectDialogFragment;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.UrlRouter;
import com.jalrera.jiejie.user.LoginActivity;
import com.jalrera.jiejie.user.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeSelectActivityTest {
    /**
     * The choice dialog is added under its own class name as tag, and picker() and the tests look
     * it up by that tag.
     */
    private static final String PICKER = BottomItemSelectDialogFragment.class.getName();

    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void overviewShowsDefaultsLoggedOutAndTheAccountsConfigLoggedIn() {
        // Opening the deep link only starts the screen; the recorded intent is reused to build
        // both the logged-out and the logged-in screen.
        UrlRouter.open(RuntimeEnvironment.getApplication(), "http://app.gamebox.example/setting/time");
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity out = Robolectric.buildActivity(TimeSelectActivity.class, link).setup().get();
        assertEquals("登录后即可设置孩子玩游戏的时间", text(out, R.id.time_select_title));
        // With no account, no config is loaded and the screen shows the defaults: 15 minutes, 1
        // hour, and all three switches off.
        assertEquals("15分钟 1小时 off off off", state(out));

        api.login();
        Activity in = Robolectric.buildActivity(TimeSelectActivity.class, link).setup().get();
        // The config arrives asynchronously; the single limit changing to the server's 30 minutes
        // marks its arrival.
        ApiRule.idleUntil("the config", () -> state(in).startsWith("30分钟"));
        assertEquals("30分钟 2小时 on off off", state(in));
        assertEquals("查看", text(in, R.id.time_select_go_setting));
    }

    @Test
    public void aChangeAsksForLoginThenTheAdminPasswordAndAWrongOneChangesNothing() {
        TimeSelectActivity a = loginFrom(R.id.time_select_single_time, false).get();
        ApiRule.idleUntil("the config", () -> state(a).startsWith("30分钟"));
        assertEquals("设置孩子每次和每天能玩多久游戏，以及可以玩游戏的时间段", text(a, R.id.time_select_title));

        // The tap adds the admin password dialog through a posted transaction, so the looper is
        // idled before admin() looks the dialog up.
        a.findViewById(R.id.time_select_single_time).performClick();
        shadowOf(a.getMainLooper()).idle();
        admin(a, "123456");
        // With a wrong password the screen shows a toast and no picker, and the server's config
        // stays unchanged.
        ApiRule.idleUntil("the toast", () -> "管理密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(a.getSupportFragmentManager().findFragmentByTag(PICKER));
        assertEquals("single 30 total 2 flags 1,0,0", api.server.timeConfig(ApiRule.MOBILE));

        admin(a, "888888");
        ApiRule.idleUntil("the picker", () -> a.getSupportFragmentManager().findFragmentByTag(PICKER) != null);
    }

    @Test
    public void singleAndDailyLimitsArePickedAndKept() {
        TimeSelectActivity a = loggedIn();
        a.findViewById(R.id.time_select_single_time).performClick();
        shadowOf(a.getMainLooper()).idle();
        admin(a, "888888");
        ListView minutes = picker(a);
        // MinuteChoice is ordered 15, 30, 45, 60, 120, so the server's 30 is checked at position
        // 1, and a click on position 4 saves 120.
        assertEquals(1, minutes.getCheckedItemPosition());
        shadowOf(minutes).performItemClick(4);
        ApiRule.idleUntil("the single limit", () -> api.server.timeConfig(ApiRule.MOBILE).startsWith("single 120 "));
        assertEquals("120分钟", text(a, R.id.time_select_single_time));

        // verified once: the daily total opens its picker at once
        a.findViewById(R.id.time_select_day_time).performClick();
        ListView hours = picker(a);
        // HourChoice runs from 1 to 5 hours, so the server's 2 is at position 1, and position 4
        // saves 5 hours ("total 5").
        assertEquals(1, hours.getCheckedItemPosition());
        shadowOf(hours).performItemClick(4);
        ApiRule.idleUntil("the daily limit", () -> api.server.timeConfig(ApiRule.MOBILE).contains(" total 5 "));
        assertEquals("5小时", text(a, R.id.time_select_day_time));
    }

    @Test
    public void theThreeSwitchesTurnOnAndOff() {
        TimeSelectActivity a = loggedIn();
        // Switch 1 starts on (flags 1,0,0), so the first tap after the password turns it off; the
        // next taps on switches 2 and 3 need no password.
        a.findViewById(R.id.time_select_btn1).performClick();
        shadowOf(a.getMainLooper()).idle();
        admin(a, "888888");
        ApiRule.idleUntil("switch 1 off", () -> api.server.timeConfig(ApiRule.MOBILE).endsWith("flags 0,0,0"));
        a.findViewById(R.id.time_select_btn2).performClick();
        a.findViewById(R.id.time_select_btn3).performClick();
        ApiRule.idleUntil("switches 2 and 3 on", () -> api.server.timeConfig(ApiRule.MOBILE).endsWith("flags 0,1,1"));
        assertEquals("30分钟 2小时 off on on", state(a));
        // Switch 3 can be turned on because the server holds time slots for this account; see the
        // test below for the case without any.
        a.findViewById(R.id.time_select_btn3).performClick();
        ApiRule.idleUntil("switch 3 off", () -> api.server.timeConfig(ApiRule.MOBILE).endsWith("flags 0,1,0"));
        assertEquals("30分钟 2小时 off on off", state(a));
    }

    @Test
    public void theScheduleSwitchStaysOffWithoutASchedule() {
        // With no slots on the server, the link reads "去设置" instead of "查看", and switch 3 refuses
        // with a toast while the config stays "flags 1,0,0".
        api.server.clearTimeSlots(ApiRule.MOBILE);
        TimeSelectActivity a = loggedIn();
        assertEquals("去设置", text(a, R.id.time_select_go_setting));
        a.findViewById(R.id.time_select_btn3).performClick();
        shadowOf(a.getMainLooper()).idle();
        admin(a, "888888");
        ApiRule.idleUntil("the toast", () -> "还没有设置可玩时间段，请先去设置".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(state(a).endsWith("off"));
        assertEquals("single 30 total 2 flags 1,0,0", api.server.timeConfig(ApiRule.MOBILE));
    }

    @Test
    public void aJustSignedUpAccountSkipsTheAdminPasswordUntilTheScreenCloses() {
        // After a sign-up, the first tap opens the picker directly, with no "dialog" fragment;
        // destroying the screen clears the just-signed-up flag, so the password is asked again
        // later.
        ActivityController<TimeSelectActivity> c = loginFrom(R.id.time_select_day_time, true);
        TimeSelectActivity a = c.get();
        ApiRule.idleUntil("the config", () -> state(a).startsWith("30分钟"));

        a.findViewById(R.id.time_select_day_time).performClick();
        picker(a);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));
        c.pause().stop().destroy();
        assertFalse(UserManager.hasFirstLogin());
    }

    @Test
    public void aSwitchWaitsForTheAccountsConfig() {
        // The server is stopped before the login, so the config never loads; the switch then keeps
        // its default state instead of changing.
        api.server.stop();
        TimeSelectActivity a = loginFrom(R.id.time_select_btn1, true).get();
        // the config could not load: the switch changes nothing
        a.findViewById(R.id.time_select_btn1).performClick();
        assertEquals("15分钟 1小时 off off off", state(a));
    }

    @Test
    public void helpOpensFromTheMenuAndCloses() {
        TimeSelectActivity a = Robolectric.buildActivity(TimeSelectActivity.class).setup().get();
        // The menu item adds the help dialog under its class name; the looper is idled so the
        // transaction runs, and again after the button so the removal runs.
        shadowOf(a).clickMenuItem(R.id.action_time_help);
        shadowOf(a.getMainLooper()).idle();
        DialogFragment help = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag(TimeSettingHelpDialogFragment.class.getName());
        assertTrue(ApiRule.texts(help.getView()).contains("可玩游戏时间段：只有在设置的时间段内才能玩游戏"));
        help.getView().findViewById(R.id.button).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertFalse(help.isAdded());
    }

    @Test
    public void choicesGiveTheirValuesAndLabels() {
        // Goes through each enum constant in declaration order, writing getValue() and toString(),
        // which gives the label the pickers show.
        StringBuilder out = new StringBuilder();
        for (MinuteChoice c : MinuteChoice.values()) {
            out.append(c.getValue()).append('=').append(c).append(' ');
        }
        for (HourChoice c : HourChoice.values()) {
            out.append(c.getValue()).append('=').append(c).append(' ');
        }
        assertEquals("15=15分钟 30=30分钟 45=45分钟 60=60分钟 120=120分钟 1=1小时 2=2小时 3=3小时 4=4小时 5=5小时 ",
                out.toString());
    }

    /** Taps the view logged out and comes back from the login screen logged in, just signed up or not. */
    private ActivityController<TimeSelectActivity> loginFrom(int id, boolean firstLogin) {
        // The tap while logged out starts LoginActivity. The test then logs in through ApiRule and
        // sets the first-login flag, and takes the screen back through stop, restart and start. It
        // delivers RESULT_OK for the login intent before resume, the order in which Android
        // returns a result to an activity.
        ActivityController<TimeSelectActivity> c = Robolectric.buildActivity(TimeSelectActivity.class).setup();
        c.get().findViewById(id).performClick();
        Intent login = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        api.login();
        UserManager.getLoginUser().setFirstLogin(firstLogin);
        c.pause().stop().restart().start();
        shadowOf(c.get()).receiveResult(login, Activity.RESULT_OK, null);
        c.resume();
        return c;
    }

    private TimeSelectActivity loggedIn() {
        // Logs in before the screen is built, so it loads the server's config on its own; the wait
        // makes sure the config is shown before the test taps anything.
        api.login();
        TimeSelectActivity a = Robolectric.buildActivity(TimeSelectActivity.class).setup().get();
        ApiRule.idleUntil("the config", () -> state(a).startsWith("30分钟"));
        return a;
    }

    private static void admin(FragmentActivity a, String pwd) {
        // The password dialog is found under the tag "dialog"; the caller must have idled the
        // looper after the tap, or the dialog fragment is not there yet.
        DialogFragment admin = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) admin.getView().findViewById(R.id.input_pwd)).setText(pwd);
        admin.getView().findViewById(R.id.confirm).performClick();
    }

    private static ListView picker(FragmentActivity a) {
        ApiRule.idleUntil("the picker", () -> a.getSupportFragmentManager().findFragmentByTag(PICKER) != null);
        // Waits until the choice dialog has been added, then returns its list, whose checked
        // position shows the current value.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(PICKER)).getView().findViewById(R.id.list);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The two limits and the three switches as the screen shows them. */
    private static String state(Activity a) {
        // The two limit labels come first, separated by spaces, followed by one word for each
        // switch.
        StringBuilder out = new StringBuilder(text(a, R.id.time_select_single_time) + " " + text(a, R.id.time_select_day_time));
        for (int id : new int[]{R.id.time_select_btn1, R.id.time_select_btn2, R.id.time_select_btn3}) {
            // Tells on from off by the drawable resource the ImageView was created from; any
            // resource other than time_set_select_on counts as "off".
            int res = shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
            out.append(res == R.drawable.time_set_select_on ? " on" : " off");
        }
        return out.toString();
    }
}
