/*
 * Exercises the SMS-code countdown in ChangePwdActivity against the fake server. Opening the
 * screen sends a code without a tap and starts a countdown that disables the acquire button.
 * Further taps, and the automatic send of a reopened screen, send nothing until a minute has
 * passed since the last send. A refused send re-enables the button at once.
 */
package com.jalrera.jiejie.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.library.util.PfUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** The SMS code's countdown: one send a minute a number, a failed send may be retried at once. */
@RunWith(RobolectricTestRunner.class)
public class VerifyCodeManagerTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void oneSendAMinute() {
        // Opening alone triggers the send, as the server receives a code with no tap.
        Activity first = open(ApiRule.MOBILE);
        ApiRule.idleUntil("the SMS code", () -> api.server.smsCode(ApiRule.MOBILE) != null);
        String code = api.server.smsCode(ApiRule.MOBILE);
        TextView acquire = first.findViewById(R.id.acquire_verify_code);
        assertFalse(acquire.isEnabled());
        // The countdown label is a number of seconds followed by fixed text.
        assertTrue(acquire.getText().toString().matches("\\d+秒后重新获取"));

        // taps during the countdown, a reopened screen's automatic one too, send nothing
        acquire.performClick();
        Activity second = open(ApiRule.MOBILE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已发送验证码至: " + ApiRule.MOBILE, sms(first));
        // The second screen's automatic send was skipped, so its SMS text stays empty.
        assertEquals("", sms(second));

        // a minute after the send (kept by the wall clock)
        PfUtil.getInstance().putLong("VERIFY_CODE_TIME_2_" + ApiRule.MOBILE, System.currentTimeMillis() - 60000);
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        TextView again = second.findViewById(R.id.acquire_verify_code);
        assertTrue(again.isEnabled());
        assertEquals("获取验证码", again.getText().toString());
        again.performClick();
        // A new code from the server proves the send went through.
        ApiRule.idleUntil("a new SMS code", () -> !code.equals(api.server.smsCode(ApiRule.MOBILE)));
    }

    @Test
    public void aFailedSendMayBeRetried() {
        // The fake server refuses to send to this number, which sets up the failure case.
        Activity reset = open("13911112222");
        TextView acquire = reset.findViewById(R.id.acquire_verify_code);
        // The button becoming enabled again marks the refusal.
        ApiRule.idleUntil("the refusal", acquire::isEnabled);
        assertEquals("发送验证码至: 13911112222 失败", sms(reset));
        assertEquals("获取验证码", acquire.getText().toString());
    }

    private static String sms(Activity activity) {
        return ((TextView) activity.findViewById(R.id.change_pwd_sms_text)).getText().toString();
    }

    private static Activity open(String mobile) {
        // The number reaches the screen as the "mobile" extra.
        Intent intent = new Intent().putExtra("mobile", mobile);
        return Robolectric.buildActivity(ChangePwdActivity.class, intent).setup().get();
    }
}
