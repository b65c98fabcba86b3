/*
 * Drives the settings screen and the screens it opens, checking their views, dialogs, toasts,
 * started intents and what api.server recorded. A test logs in through the rule when it needs a
 * user, then builds SettingActivity through settings(). settings() also keeps the controller in
 * mSettings, so that closeSettings can tear it down after the test. Robolectric only records the
 * activities a screen starts. Each next screen is therefore built by hand from the intent that
 * Screens.next() hands back. Changes that arrive later are awaited with Screens.until rather than
 * asserted at once.
 */
package com.jalrera.jiejie.me;

import static com.jalrera.jiejie.me.Screens.next;
import static com.jalrera.jiejie.me.Screens.tap;
import static com.jalrera.jiejie.me.Screens.texts;
import static com.jalrera.jiejie.me.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.UrlRouter;
import com.jalrera.jiejie.user.UserManager;
import com.jalrera.jiejie.web.WebViewActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and the screens it leads to: notifications, device names, feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Supplies login() for a logged-in user, and server, whose state and recorded requests the
     * assertions read.
     */
    @Rule
    public ApiRule api = new ApiRule();

    /**
     * Holds only the latest screen built by settings(). A test that builds two must destroy the
     * earlier one itself.
     */
    private ActivityController<SettingActivity> mSettings;

    /**
     * HasNewVersion is set so the screen shows its new-version badge. setup() takes the activity
     * through create, start and resume before it is returned.
     */
    private ActivityController<SettingActivity> settings() {
        return mSettings = Robolectric.buildActivity(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SettingActivity.class).putExtra("HasNewVersion", true)).setup();
    }

    /** Its login receiver would outlive the test. */
    @After
    public void closeSettings() {
        // Null when a test never built a settings screen, as the feedback test does not.
        if (mSettings != null) {
            mSettings.pause().stop().destroy();
        }
    }

    /**
     * Lets pending work run briefly, so that the latest dialog is the one just opened. It then
     * joins that dialog window's texts with newlines, so a contains check can test their order.
     */
    private static String dialogTexts() {
        Screens.idle(1);
        return ApiRule.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void updateShareAboutPrivacyAndLogout() {
        // The logout row and the notification settings both need a logged-in user.
        api.login();
        SettingActivity settings = settings().get();
        // The badge is visible only because settings() passes HasNewVersion.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.my_new_image).getVisibility());
        tap(settings, "检查更新");
        // The update dialog is a fragment found by its class name. Waiting for it keeps the dialog
        // check below from reading an older dialog.
        until("the update dialog", () -> settings.getSupportFragmentManager()
                .findFragmentByTag(CheckUpdateDialogFragment.class.getName()) != null);
        // The version and the first line of its notes must follow the title directly, in this
        // order.
        assertTrue(dialogTexts().contains("发现新版本\n2.0.0\n1. 新增一键锁定"));
        ShadowDialog.getLatestDialog().dismiss();
        tap(settings, "分享给好友");
        // The share dialog lists the four platforms in this exact order.
        assertTrue(dialogTexts().contains("QQ\nWEIXIN\nWEIXIN_CIRCLE\nQZONE"));
        ShadowDialog.getLatestDialog().dismiss();

        tap(settings, "关于我们");
        // AboutActivity is built from the intent the settings screen just started. Its privacy
        // link in turn starts WebViewActivity.
        tap(Robolectric.buildActivity(AboutActivity.class, next()).setup().get(), "《隐私政策》");
        assertEquals(WebViewActivity.class.getName(), next().getComponent().getClassName());
        tap(settings, "隐私政策");
        // The settings row carries the page in its extras, and only the page's file name is
        // checked.
        assertTrue(next().getExtras().toString().contains("privacy.html"));

        tap(settings, "退出登录");
        assertTrue(dialogTexts().contains("确定要退出当前账号吗？"));
        // The confirm button is looked up in the dialog's window, not in the settings view.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertFalse(UserManager.hasLogin());
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        // The row disappears only after the login change reaches the screen, so it is polled.
        until("no logout row", () -> !texts(settings).contains("退出登录"));
    }

    @Test
    public void logoutRowOnlyWhenLoggedInAndOnce() {
        ActivityController<SettingActivity> controller = settings();
        Activity settings = controller.get();
        // Logged out, the about and privacy rows run straight into the footer, with no logout row
        // between them.
        assertTrue(texts(settings).contains("关于我们\n隐私政策\n节节"));
        // Opening notification settings without a login only shows this toast.
        tap(settings, "通知设置");
        assertEquals("你还没有登录，请先登录", ShadowToast.getTextOfLatestToast());
        // logged in on the login screen: both the receiver and onResume see the change
        controller.pause().stop();
        api.login();
        // Reaches the screen's login receiver while it is stopped.
        UserManager.notifyLoginChanged(settings);
        // Restarting runs onResume as well. The expected text has exactly one logout row, so the
        // receiver and onResume must not each add one.
        controller.restart().resume();
        until("the logout row", () -> texts(settings).contains("隐私政策\n退出登录\n节节"));
    }

    @Test
    public void twoSettingsScreensEachDropTheirLogoutRow() {
        api.login();
        // Both screens share the login state. Logging out from the second must clear the row on
        // the first as well.
        ActivityController<SettingActivity> first = settings();
        ActivityController<SettingActivity> second = settings();
        tap(second.get(), "退出登录");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        until("no logout row on either", () -> !texts(first.get()).contains("退出登录") && !texts(second.get()).contains("退出登录"));
        // mSettings holds only the second screen, so the first is destroyed here.
        first.pause().stop().destroy();
    }

    /** The switches as drawn: 1 open, 0 closed. */
    private static String switches(View v) {
        // A switch reads 1 only if its bitmap matches ic_switch_open pixel for pixel. The walk is
        // depth-first in child order, so the string lists the switches in layout order.
        if (v.getId() == R.id.iv_switch) {
            return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap()
                    .sameAs(BitmapFactory.decodeResource(v.getResources(), R.drawable.ic_switch_open)) ? "1" : "0";
        }
        StringBuilder out = new StringBuilder();
        // For a view that is not a group, the loop stops at once and adds nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(switches(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    @Test
    public void notificationSwitchesTurnOffAndOnAndStay() {
        api.login();
        tap(settings().get(), "通知设置");
        View root = Robolectric.buildActivity(NotificationSettingActivity.class, next()).setup().get().getWindow().getDecorView();
        // The screen starts with the first two switches open and the third closed.
        until("the switches", () -> switches(root).equals("110"));
        root.findViewById(R.id.iv_switch).performClick();
        // A click flips only the clicked switch, so the pattern goes from 110 to 010.
        until("the first off", () -> switches(root).equals("010"));
        ((ViewGroup) root.findViewById(R.id.iv_switch).getParent().getParent()).getChildAt(2)
                .findViewById(R.id.iv_switch).performClick();
        until("the third on", () -> switches(root).equals("011"));
        // The first switch's change has reached the server, which reports notification 1 as off
        // for the logged-in phone.
        assertFalse(api.server.notificationOn(ApiRule.MOBILE, 1));
        // A fresh screen built with no intent shows the same pattern, so the changes outlast the
        // screen that made them.
        View again = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get().getWindow().getDecorView();
        until("the same switches", () -> switches(again).equals("011"));
    }

    /** From settings to the tablet's rename screen, which then takes the name. */
    private ActivityController<ChangeDeviceNameActivity> mDevices;

    /**
     * Goes from settings to the device list, to the tablet's row, and then to the input screen,
     * which it returns after confirming the name. The list is left paused and stopped, so that a
     * test can restart it later through mDevices.
     */
    private Activity rename(String name) {
        tap(settings().get(), "修改设备名称");
        mDevices = Robolectric.buildActivity(ChangeDeviceNameActivity.class, next()).setup();
        // The phone is listed first, then the bound devices, with a single tablet.
        until("the devices", () -> texts(mDevices.get()).contains("我的设备\n手机\n已绑定的设备\n孩子的平板"));
        tap(mDevices.get(), "孩子的平板");
        mDevices.pause().stop();
        return confirm(Robolectric.buildActivity(InputNewDeviceNameActivity.class, next()).setup().get(), name);
    }

    /**
     * Can be called again on the same input screen after a name is rejected. Each call replaces
     * the text and presses the confirm menu item.
     */
    private static Activity confirm(Activity input, String name) {
        ((EditText) input.findViewById(R.id.new_device_name)).setText(name);
        shadowOf(input).clickMenuItem(R.id.action_true_btn);
        return input;
    }

    @Test
    public void renameShowsTheNewName() {
        api.login();
        Activity input = rename("小明的平板");
        // The input screen finishes once the rename has gone through. Only after that is the
        // server checked.
        until("the rename", input::isFinishing);
        assertEquals("小明的平板", api.server.deviceName("tablet-0001"));
        // Restarting the stopped list must show the new name without a new screen being built.
        mDevices.restart().resume();
        until("the new name", () -> texts(mDevices.get()).contains("已绑定的设备\n小明的平板"));
    }

    @Test
    public void deviceNameNeedsOneToTenCharacters() {
        api.login();
        // An empty name is rejected with a toast, and the input screen stays open for the next
        // try.
        Activity input = rename("");
        assertEquals("设备名称不能为空", ShadowToast.getTextOfLatestToast());
        // Eleven characters are rejected, while the ten characters below are accepted: ten is the
        // upper bound.
        confirm(input, "一二三四五六七八九十一");
        assertEquals("设备名称不能超过10个字", ShadowToast.getTextOfLatestToast());
        confirm(input, "一二三四五六七八九十");
        until("the rename", input::isFinishing);
        assertEquals("一二三四五六七八九十", api.server.deviceName("tablet-0001"));
    }

    @Test
    public void feedbackSendsContentAndPhoneButNothingEmpty() {
        // A plain host activity is enough for UrlRouter to start the feedback screen, and no login
        // is made.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(UrlRouter.open(host, "http://app.gamebox.example/feedback"));
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, next()).setup().get();
        // Submitting with empty content only shows the toast and sends nothing.
        tap(feedback, "提交");
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.et_content)).setText("希望能按星期设置时长");
        ((EditText) feedback.findViewById(R.id.et_phone)).setText("13900000000");
        tap(feedback, "提交");
        until("the answer", feedback::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // The server stores each feedback as phone, then content, joined by a bar, in a list.
        assertEquals("[13900000000|希望能按星期设置时长]", api.server.feedback().toString());
    }
}
