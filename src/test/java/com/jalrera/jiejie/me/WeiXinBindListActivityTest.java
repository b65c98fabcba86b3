/*
 * Covers the WeChat accounts bound to the logged-in phone: unbinding one behind the admin
 * password, and the share screen whose QR code binds new ones. openShare builds the share screen
 * and waits for its progress view to be gone, which the tests take to mean that the QR code is in
 * place. Server state is set and read through api.server; scanQr stands in for a scan on the other
 * side. The last test checks the code's countdown, its refresh, and the polling for new binds.
 */
package com.jalrera.jiejie.me;

import static com.jalrera.jiejie.me.Screens.tap;
import static com.jalrera.jiejie.me.Screens.texts;
import static com.jalrera.jiejie.me.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.library.util.Utility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeiXinBindListActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    private ActivityController<WeiXinShareActivity> openShare() {
        ActivityController<WeiXinShareActivity> controller = Robolectric.buildActivity(WeiXinShareActivity.class).setup();
        until("the QR code", () -> controller.get().findViewById(R.id.my_two_progress).getVisibility() == View.GONE);
        return controller;
    }

    @Test
    public void unbindWithThePasswordAndBindANewOne() {
        api.login();
        WeiXinBindListActivity list = Robolectric.buildActivity(WeiXinBindListActivity.class).setup().get();
        // The fans follow the header in server order.
        until("the fans", () -> texts(list).contains("已绑定的微信（长按可解除绑定）\n爸爸\n妈妈"));
        ((ViewGroup) list.findViewById(R.id.weixin_bind_Lin)).getChildAt(0).performLongClick();
        // A long press opens a popup window; its unbind item leads to the password check.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "解除绑定");
        Screens.adminPassword(list, "888888");
        // The header is now followed directly by the remaining fan, so the first one is gone from
        // the list.
        until("the unbind", () -> texts(list).contains("长按可解除绑定）\n妈妈\n"));
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("妈妈"), api.server.wechatFans(ApiRule.MOBILE));

        tap(list, "＋ 添加绑定微信");
        assertEquals(WeiXinShareActivity.class.getName(), Screens.next().getComponent().getClassName());
        Activity share = openShare().get();
        // The QR image has been set once loading has finished.
        assertTrue(((ImageView) share.findViewById(R.id.my_two_image)).getDrawable() != null);
        api.server.scanQr(ApiRule.MOBILE, "爷爷");
        // The share screen picks up the new bind on its own and reports the count.
        until("the new fan", () -> texts(share).contains("新绑定了1位微信用户"));
        // Each new fan adds one row.
        assertEquals(1, ((ViewGroup) share.findViewById(R.id.weixin_share_fans_lin)).getChildCount());
    }

    @Test
    public void unbindOnceTheScreenIsRecreatedDuringTheCheck() {
        api.login();
        ActivityController<WeiXinBindListActivity> controller = Robolectric.buildActivity(WeiXinBindListActivity.class).setup();
        until("the fans", () -> texts(controller.get()).contains("爸爸\n妈妈"));
        ((ViewGroup) controller.get().findViewById(R.id.weixin_bind_Lin)).getChildAt(1).performLongClick();
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "解除绑定");
        // the password passes, as the dialog reports it, before the recreated screen has its list again
        synchronized (api.server) {
            Utility.invokeMethod(controller.recreate().get(), "onActivityResult", new Class[]{int.class, int.class,
                    Intent.class}, new Object[]{1, Activity.RESULT_OK, null}, null);
        }
        // The second row was the one long-pressed, so only the first fan may remain.
        until("the unbind", () -> api.server.wechatFans(ApiRule.MOBILE).equals(Arrays.asList("爸爸")));
    }

    @Test
    public void qrCountsDownThenRefreshes() {
        api.login();
        ActivityController<WeiXinShareActivity> controller = openShare();
        Activity share = controller.get();
        TextView button = (TextView) share.findViewById(R.id.two_image_out);
        // The countdown starts somewhere from 110 to 129 seconds, and the button stays disabled
        // while it runs.
        assertTrue(button.getText().toString().matches("1[12]\\d秒后可刷新二维码"));
        assertFalse(button.isEnabled());
        Screens.idle(60);
        // Midway the button still counts down; after the second idle the code has expired.
        assertTrue(button.getText().toString().matches("\\d+秒后可刷新二维码"));
        Screens.idle(61);
        assertEquals("二维码已失效，点击刷新", button.getText().toString());
        assertTrue(button.isEnabled());

        // A refresh fetches a new code, which starts a new countdown in the same range.
        button.performClick();
        until("a new QR code", () -> !button.isEnabled());
        assertTrue(button.getText().toString().matches("1[12]\\d秒后可刷新二维码"));
        // one loop polls, every 5 s: four polls take at least 15 s
        int polls = api.server.requests("Me/wechatNewBind").size();
        long from = SystemClock.uptimeMillis();
        until("four polls", () -> api.server.requests("Me/wechatNewBind").size() >= polls + 4);
        // SystemClock follows Robolectric's clock, so this checks simulated time. Four polls 5 s
        // apart span at least three gaps, that is 3 × 5 s = 15 s.
        assertTrue(SystemClock.uptimeMillis() - from >= 15000);
        // No @After closes this screen, so the test destroys it here.
        controller.pause().stop().destroy();
    }
}
