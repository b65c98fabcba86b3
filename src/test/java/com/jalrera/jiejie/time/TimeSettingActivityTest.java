/*
 * Exercises the weekly schedule screen and the dialog screen that adds time slots, against
 * ApiRule's fake server, where ApiRule.MOBILE starts with Saturday and Sunday 10:00-11:00. The
 * schedule lists each weekday with its slots, or with "暂无时间段", and each slot has a delete button.
 * The dialog either saves a suggested plan or a custom plan of chosen weekdays and times, then
 * finishes with a result. The tests deliver that result back to the schedule by hand and wait for
 * the new list. The tall screen qualifier gives the RecyclerView room for all seven days, so row()
 * and ApiRule.texts() can see every row.
 */
package com.jalrera.jiejie.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class TimeSettingActivityTest {
    @Rule
    public ApiRule api = new ApiRule();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void scheduleShowsTheWeekFoldsAGroupAndDeletesASlot() {
        api.login();
        // show() without a mode only starts the screen; the started intent recorded on the
        // application is used to build it.
        TimeSettingActivity.show(mApp);
        Activity s = Robolectric.buildActivity(TimeSettingActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        // the schedule's fragment comes in once Time/alreadySet has answered
        ApiRule.idleUntil("the schedule", () -> ApiRule.texts(s.findViewById(R.id.recycler_view)).contains("周六\n10:00 至 11:00\n"));
        RecyclerView list = s.findViewById(R.id.recycler_view);
        assertEquals("周一\n暂无时间段\n周二\n暂无时间段\n周三\n暂无时间段\n周四\n暂无时间段\n周五\n暂无时间段\n"
                + "周六\n10:00 至 11:00\n删除\n周日\n10:00 至 11:00\n删除\n", ApiRule.texts(list));

        // Tapping Monday's header folds its group, so its "暂无时间段" line disappears and 周二 follows
        // 周一 directly.
        row(list, "周一", 0).performClick();
        ApiRule.idleUntil("the fold", () -> ApiRule.texts(list).startsWith("周一\n周二\n"));
        // Offset 1 from Saturday's header is its only slot row; its close button deletes that slot
        // on the server, leaving only Sunday's.
        row(list, "周六", 1).findViewById(R.id.close).performClick();
        ApiRule.idleUntil("the delete", () -> api.server.timeSlots(ApiRule.MOBILE).size() == 1);
        assertEquals(Arrays.asList("sun 10:00-11:00"), api.server.timeSlots(ApiRule.MOBILE));
        ApiRule.idleUntil("the row", () -> ApiRule.texts(list).contains("周六\n暂无时间段\n周日\n10:00"));
    }

    @Test
    public void withoutAScheduleTheAddDialogOpensAtOnce() {
        api.login();
        api.server.clearTimeSlots(ApiRule.MOBILE);
        TimeSettingActivity.show(mApp);
        Activity s = Robolectric.buildActivity(TimeSettingActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        // The screen's own start is logged too, so the wait is for the dialog itself.
        ApiRule.idleUntil("the add dialog", () -> TimeSettingDialogActivity.class.getName()
                .equals(shadowOf(s).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
    }

    @Test
    public void aSuggestedPlanIsPickedAndTheScheduleShowsIt() {
        Activity s = schedule();
        Intent add = addDialog(s);
        Activity d = Robolectric.buildActivity(TimeSettingDialogActivity.class, add).setup().get();
        RecyclerView plans = d.findViewById(R.id.recycler_view);
        // The suggested plans come from the server; confirming before any plan is picked only
        // shows a toast.
        ApiRule.idleUntil("the plans", () -> ApiRule.texts(plans).startsWith("上学模式\n工作日晚上玩半小时，周末多玩一会\n周一\t 19:30-20:00\n"));
        d.findViewById(R.id.confirm_plan).performClick();
        assertEquals("请先选择一个推荐方案", ShadowToast.getTextOfLatestToast());

        row(plans, "上学模式", 0).performClick();
        d.findViewById(R.id.confirm_plan).performClick();
        // Picking the first plan and confirming saves its slots to the server, which then holds
        // seven, one of them on Wednesday, and the dialog finishes.
        ApiRule.idleUntil("the plan", () -> d.isFinishing());
        assertEquals(7, api.server.timeSlots(ApiRule.MOBILE).size());
        assertTrue(api.server.timeSlots(ApiRule.MOBILE).contains("wed 19:30-20:00"));
        // Passes the dialog's own result code back to the request that opened it, which makes the
        // schedule show the new slots.
        shadowOf(s).receiveResult(add, shadowOf(d).getResultCode(), null);
        RecyclerView list = s.findViewById(R.id.recycler_view);
        ApiRule.idleUntil("the new schedule", () -> ApiRule.texts(list).startsWith("周一\n19:30 至 20:00\n删除\n周二"));
    }

    @Test
    public void aCustomPlanNeedsAWeekdayAndKeepsThePickedTimes() {
        Activity s = schedule();
        Intent add = addDialog(s);
        Activity d = Robolectric.buildActivity(TimeSettingDialogActivity.class, add).setup().get();
        // Switches to the custom-plan tab; saving with no weekday chosen only shows a toast.
        d.findViewById(R.id.tab_define_plans).performClick();
        d.findViewById(R.id.save).performClick();
        assertEquals("请至少选择一天", ShadowToast.getTextOfLatestToast());

        ViewGroup weekdays = d.findViewById(R.id.weekdays);
        // The first and third children of the weekday row are Monday and Wednesday, as the saved
        // "mon" and "wed" slots show.
        weekdays.getChildAt(0).performClick();
        weekdays.getChildAt(2).performClick();
        pickTime(d, R.id.start_time, 8, 0);
        pickTime(d, R.id.end_time, 9, 30);
        d.findViewById(R.id.save).performClick();
        ApiRule.idleUntil("the plan", () -> d.isFinishing());
        assertTrue(api.server.timeSlots(ApiRule.MOBILE).containsAll(Arrays.asList("mon 08:00-09:30", "wed 08:00-09:30")));
        shadowOf(s).receiveResult(add, shadowOf(d).getResultCode(), null);
        RecyclerView list = s.findViewById(R.id.recycler_view);
        ApiRule.idleUntil("the new schedule", () -> ApiRule.texts(list).startsWith("周一\n08:00 至 09:30\n删除\n周二"));
    }

    private Activity schedule() {
        api.login();
        // Mode.edit opens the schedule without the automatic add dialog; waiting for 周日 makes sure
        // the whole week has been listed.
        TimeSettingActivity.show(mApp, TimeSettingActivity.Mode.edit);
        Activity s = Robolectric.buildActivity(TimeSettingActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        ApiRule.idleUntil("the schedule", () -> ApiRule.texts(s.findViewById(R.id.recycler_view)).contains("周日"));
        return s;
    }

    private static Intent addDialog(Activity s) {
        // The add menu item starts the dialog for a result, and its intent is returned so the
        // result can be matched to this request later.
        shadowOf(s).clickMenuItem(R.id.action_add_time);
        return shadowOf(s).getNextStartedActivityForResult().intent;
    }

    private static void pickTime(Activity d, int id, int hour, int minute) {
        d.findViewById(id).performClick();
        // The tap on a time field opens a TimePickerDialog, taken here as the latest dialog;
        // updateTime(9, 30) followed by the positive button shows up as "09:30" in the saved slot.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The row below the one that starts with the text, by offset. */
    private static View row(RecyclerView list, String text, int offset) {
        // Measures and lays the list out at its current size so the adapter binds rows as children
        // before they are scanned.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Offset 0 returns the matched row itself; if no row starts with the text, an
        // AssertionError lists all texts of the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ApiRule.texts(list.getChildAt(i)).startsWith(text)) {
                return list.getChildAt(i + offset);
            }
        }
        throw new AssertionError("no row " + text + " in " + ApiRule.texts(list));
    }
}
