/*
 * Drives the admin-password dialog that guards the time plan, against the fake server behind
 * ApiRule. Each test logs in, opens TimeSelectActivity, taps its setting button and fetches the
 * dialog by its "dialog" tag. The first test walks through cancel, an empty entry, a refused
 * password and an accepted one. The second changes the admin password in ChangeAdminPwdActivity,
 * then reuses the same dialog, still open, to show that the old password is refused and the new
 * one accepted. Server replies arrive asynchronously, so their outcomes are awaited with
 * ApiRule.idleUntil instead of being asserted at once.
 */
package com.jalrera.jiejie.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.time.TimeSelectActivity;
import com.jalrera.jiejie.time.TimeSettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    /**
     * JUnit builds a new test instance, and with it a new rule, for each test method.
     */
    @Rule
    public ApiRule api = new ApiRule();

    /**
     * Activity starts are read from the application's shadow, which records them so the test can
     * check what was launched.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void verifyTheAdminPasswordBeforeTheTimePlan() {
        // The admin password is kept per account on the fake server (see
        // managePassword(ApiRule.MOBILE) below), so the test logs in first.
        api.login();
        FragmentActivity time = Robolectric.setupActivity(TimeSelectActivity.class);
        time.findViewById(R.id.time_select_go_setting).performClick();
        DialogFragment dialog = dialog(time);
        dialog.getView().findViewById(R.id.cancel).performClick();
        // getNextStartedActivity consumes the recorded start, so null here means cancel launched
        // nothing.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        time.findViewById(R.id.time_select_go_setting).performClick();
        DialogFragment again = dialog(time);
        again.getView().findViewById(R.id.confirm).performClick();
        // Asserted with no idling, so the empty-field prompt is raised before any request reaches
        // the server.
        assertEquals("请输入管理密码", ShadowToast.getTextOfLatestToast());
        // enter clears earlier toasts, so the wait below can only end on a toast produced by this
        // entry.
        enter(again, "123456");
        ApiRule.idleUntil("the wrong password refused", () -> "管理密码错误".equals(ShadowToast.getTextOfLatestToast()));
        enter(again, "888888");
        // peek leaves the start recorded, so the assertion on the next line can still consume it
        // with get.
        ApiRule.idleUntil("the time plan", () -> shadowOf(mApp).peekNextStartedActivity() != null);
        assertEquals(TimeSettingActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeTheAdminPasswordFromTheDialog() {
        api.login();
        FragmentActivity time = Robolectric.setupActivity(TimeSelectActivity.class);
        time.findViewById(R.id.time_select_go_setting).performClick();
        DialogFragment dialog = dialog(time);
        dialog.getView().findViewById(R.id.change_admin_pwd).performClick();
        // Robolectric records the intent without launching the activity, so the change screen is
        // built from that intent by hand.
        Activity change = Robolectric.buildActivity(ChangeAdminPwdActivity.class, shadowOf(time).getNextStartedActivity()).setup().get();

        TextView login = change.findViewById(R.id.password_login);
        TextView password = change.findViewById(R.id.password);
        TextView again = change.findViewById(R.id.password_again);
        // "abc" fails the local format check, so the error is set on the field and no request is
        // sent.
        login.setText("abc");
        change.findViewById(R.id.submit_button).performClick();
        assertEquals("密码格式不正确", String.valueOf(login.getError()));
        // "wrong123" passes the format check but is not the account's login password, so later
        // submits reach the server and are refused there.
        login.setText("wrong123");
        password.setText("12");
        change.findViewById(R.id.submit_button).performClick();
        assertEquals("密码格式不正确", String.valueOf(password.getError()));
        password.setText("654321");
        again.setText("654320");
        change.findViewById(R.id.submit_button).performClick();
        assertEquals("两次输入的密码不一致", String.valueOf(again.getError()));
        again.setText("654321");
        change.findViewById(R.id.submit_button).performClick();
        ApiRule.idleUntil("the wrong login password refused", () -> "登录密码错误".equals(ShadowToast.getTextOfLatestToast()));
        login.setText("abc12345");
        change.findViewById(R.id.submit_button).performClick();
        // The activity finishing is the sign that the server accepted the change.
        ApiRule.idleUntil("the change", change::isFinishing);
        assertEquals("654321", api.server.managePassword(ApiRule.MOBILE));

        // The dialog was never dismissed, so it is reused to check the new password.
        enter(dialog, "888888");
        ApiRule.idleUntil("the old password refused", () -> "管理密码错误".equals(ShadowToast.getTextOfLatestToast()));
        enter(dialog, "654321");
        ApiRule.idleUntil("the time plan", () -> shadowOf(mApp).peekNextStartedActivity() != null);
    }

    private static DialogFragment dialog(FragmentActivity activity) {
        // Showing a dialog commits its fragment asynchronously; without this flush
        // findFragmentByTag would return null.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static void enter(DialogFragment dialog, String pwd) {
        // Resets the latest toast so callers can wait for the reply to this entry alone.
        ShadowToast.reset();
        ((TextView) dialog.getView().findViewById(R.id.input_pwd)).setText(pwd);
        dialog.getView().findViewById(R.id.confirm).performClick();
    }
}
