/*
 * Checks LoginActivity.showIfNotLogin from a fragment hosted in a bare FragmentActivity. A
 * logged-in caller gets its result at once and nothing is started; a logged-out caller sees a
 * toast, and LoginActivity is started for a result. Once that result is fed back, it reaches the
 * fragment.
 */
package com.jalrera.jiejie.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.me.SettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** LoginActivity.showIfNotLogin: a logged-in caller goes on at once, a logged-out one after the login. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    public static class Caller extends Fragment {
        /**
         * Each delivered result is recorded as "requestCode:resultCode", so one string comparison
         * checks both the order and the values.
         */
        final List<String> mResults = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            mResults.add(requestCode + ":" + resultCode);
        }
    }

    @Test
    public void loggedInGoesOnAtOnce() {
        api.login();
        Caller caller = host();
        assertTrue(LoginActivity.showIfNotLogin(caller, 7));
        // -1 is Activity.RESULT_OK: the call delivered success itself, with the caller's own
        // request code.
        assertEquals("[7:-1]", caller.mResults.toString());
        assertEquals(null, shadowOf(caller.getActivity()).getNextStartedActivity());

        // When logged in, the settings row also leads straight to ChangeAdminPwdActivity, with no
        // login step in between.
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        AccountTest.row(settings, "修改管理密码").performClick();
        assertEquals(ChangeAdminPwdActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutLogsInFirst() {
        Caller caller = host();
        // 0x10002 carries bits above the low 16; the later "[2:-1]" shows the fragment gets only
        // the low 16 bits, 0x0002 = 2.
        assertFalse(LoginActivity.showIfNotLogin(caller, 0x10002));
        assertEquals("你还没有登录，请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(caller.mResults.isEmpty());
        ShadowActivity.IntentForResult asked = shadowOf(caller.getActivity()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());

        // The login result is delivered through the host activity, which routes it back to the
        // fragment that asked.
        shadowOf(caller.getActivity()).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("[2:-1]", caller.mResults.toString());
    }

    private static Caller host() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Caller caller = new Caller();
        // commitNow attaches the fragment at once, so getActivity() is non-null as soon as host
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(caller, "caller").commitNow();
        return caller;
    }
}
