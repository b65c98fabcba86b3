/*
 * Covers the account flows through the real screens against ApiRule's fake server: logging in from
 * settings, signing up from the play-time screen, resetting a forgotten password and logging out.
 * Each flow checks the input rules the login screens enforce before calling the server. The screen
 * that asked for the login receives the result by hand and is expected to go on to its own target.
 * list() and row() lay out the settings RecyclerView so that rows can be found by their text.
 */
package com.jalrera.jiejie.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.me.SettingActivity;
import com.jalrera.jiejie.time.TimeSelectActivity;
import com.jalrera.jiejie.time.TimeSettingActivity;
import com.jalrera.library.util.PhoneInfoUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void logInFromSettingsThenGoOn() throws Exception {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        // While logged out, a row that needs an account shows a toast and starts the login screen
        // for a result, instead of opening its own screen.
        row(settings, "修改管理密码").performClick();
        assertEquals("你还没有登录，请先登录", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
        Activity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();

        TextView phone = login.findViewById(R.id.phone);
        // A number that is too short fails the local check with a field error and no request;
        // ApiRule.MOBILE is registered, so the password step follows, which is the only step that
        // has sign_in_button.
        phone.setText("1380000");
        login.findViewById(R.id.sign_in_phone_button).performClick();
        assertEquals("请输入正确的手机号码", String.valueOf(phone.getError()));
        phone.setText(ApiRule.MOBILE);
        login.findViewById(R.id.sign_in_phone_button).performClick();
        ApiRule.idleUntil("the password step", () -> login.findViewById(R.id.sign_in_button) != null);

        TextView password = login.findViewById(R.id.password);
        // The fake server rejects the wrong password with its message, shown as a toast;
        // "abc12345" is the password it accepts for ApiRule.MOBILE.
        password.setText("wrong123");
        login.findViewById(R.id.sign_in_button).performClick();
        ApiRule.idleUntil("the server's message", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        password.setText("abc12345");
        login.findViewById(R.id.sign_in_button).performClick();
        ApiRule.idleUntil("the login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // After the login, the device id is bound to the user on the server asynchronously, hence
        // the wait.
        String device = PhoneInfoUtil.getDeviceId(login);
        ApiRule.idleUntil("the device bound", () -> UserManager.getLoginUserId().equals(api.server.deviceOwner(device)));

        // With RESULT_OK, settings goes on to ChangeAdminPwdActivity, the target of the row tapped
        // before the login.
        shadowOf(settings).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(ChangeAdminPwdActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // a restart: the process' memory is gone, what the app stored stays
        Field cache = UserManager.class.getDeclaredField("sUserJson");
        cache.setAccessible(true);
        cache.set(null, null);
        assertTrue(UserManager.hasLogin());
    }

    @Test
    public void signUpFromThePlayTimeScreen() {
        FragmentActivity time = Robolectric.setupActivity(TimeSelectActivity.class);
        // Tapped while logged out, the link starts the login screen for a result; an unregistered
        // number leads to sign-up, and the server sends it an SMS code.
        time.findViewById(R.id.time_select_go_setting).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(time).getNextStartedActivityForResult();
        Activity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        String mobile = "13900000001";
        ((TextView) login.findViewById(R.id.phone)).setText(mobile);
        login.findViewById(R.id.sign_in_phone_button).performClick();
        ApiRule.idleUntil("the SMS code", () -> api.server.smsCode(mobile) != null);
        assertEquals("已发送验证码至: " + mobile, ((TextView) login.findViewById(R.id.sign_up_sms_text)).getText().toString());

        TextView code = login.findViewById(R.id.verify_code);
        TextView password = login.findViewById(R.id.password);
        TextView again = login.findViewById(R.id.true_password);
        View signUp = login.findViewById(R.id.sign_up_button);
        // The checks run in a fixed order: the code needs at least 4 characters, then the password
        // format, then the agreement; at the agreement toast the confirmation field is still
        // empty, so the agreement is checked before the two passwords are compared.
        code.setText("12");
        signUp.performClick();
        assertEquals("请输入至少4位验证码", String.valueOf(code.getError()));
        code.setText(api.server.smsCode(mobile));
        password.setText("abc");
        signUp.performClick();
        assertEquals("密码格式不正确", String.valueOf(password.getError()));
        password.setText("pass1234");
        // The agreement box starts ticked, so this click clears it and the second click ticks it
        // again.
        login.findViewById(R.id.choice_image).performClick();
        signUp.performClick();
        assertEquals("请先阅读并同意用户协议与隐私政策", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.choice_image).performClick();
        again.setText("pass12345");
        signUp.performClick();
        assertEquals("两次输入的密码不一致", String.valueOf(again.getError()));
        again.setText("pass1234");
        signUp.performClick();
        ApiRule.idleUntil("the sign-up", login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(api.server.isRegistered(mobile) && UserManager.hasLogin());
        // an account that has just signed up sets its play time without the admin password
        shadowOf(time).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // After sign-up, the link goes straight to TimeSettingActivity without the admin password;
        // it is started through the application context, so it is read from the application's
        // shadow.
        time.findViewById(R.id.time_select_go_setting).performClick();
        assertEquals(TimeSettingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetTheForgottenPassword() {
        // The phone number sends the screen to its password step, which is the only step that has
        // the forget button.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        ((TextView) c.get().findViewById(R.id.phone)).setText(ApiRule.MOBILE);
        c.get().findViewById(R.id.sign_in_phone_button).performClick();
        ApiRule.idleUntil("the password step", () -> c.get().findViewById(R.id.forget) != null);
        // recreated on the password step, the screen keeps the number
        Activity login = c.recreate().get();
        // The reset screen starts for a result and requests an SMS code by itself, with no tap.
        login.findViewById(R.id.forget).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        Activity reset = Robolectric.buildActivity(ChangePwdActivity.class, asked.intent).setup().get();
        ApiRule.idleUntil("the SMS code", () -> api.server.smsCode(ApiRule.MOBILE) != null);

        ((TextView) reset.findViewById(R.id.verify_code)).setText(api.server.smsCode(ApiRule.MOBILE));
        ((TextView) reset.findViewById(R.id.password)).setText("new12345");
        ((TextView) reset.findViewById(R.id.password_again)).setText("new12345");
        reset.findViewById(R.id.submit_button).performClick();
        // Submitting sets the new password and logs in with it, and the reset screen finishes with
        // RESULT_OK.
        ApiRule.idleUntil("the login with the new password", reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        assertTrue(UserManager.hasLogin());
        // Given the reset's RESULT_OK, the login screen also finishes with RESULT_OK, passing the
        // success on to whatever opened it.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void logOutFromSettings() {
        api.login();
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        row(settings, "退出登录").performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(ApiRule.texts(confirm.getWindow().getDecorView()).contains("确定要退出当前账号吗？"));
        // tv_download is the confirm button of this dialog; idling the main looper runs the logout
        // work it posts.
        confirm.findViewById(R.id.tv_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.hasLogin());
        // Once logged out, the settings list is rebuilt without its logout row.
        assertFalse(ApiRule.texts(list(settings)).contains("退出登录"));
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // measure(0, 0) is UNSPECIFIED in both directions, and the fixed 1080x1920 layout makes
        // the adapter bind its rows as children.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static View row(Activity activity, String title) {
        // Returns the first child whose texts contain the title, or throws an AssertionError
        // listing the whole list. It is package-private and static, so it can be called from other
        // tests in this package.
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ApiRule.texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in\n" + ApiRule.texts(list));
    }
}
