/*
 * Tests today's game history screen. The play helper feeds per-device sessions or running games to
 * the server over its HTTP API, and open builds a fresh screen and waits for a given text. The
 * tests check the header total and its tier, the rows for each device, and device switching that
 * survives recreation. They also check the lock and unlock actions on a game row and the full
 * history screen opened from the menu. The fields are filled by open and replaced on recreation;
 * row and assertTier read them, so each test calls open first.
 */
package com.jalrera.jiejie.game;

import static com.jalrera.jiejie.main.MainActivityTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.main.ChangeVoiceDialogFragment;
import com.jalrera.jiejie.main.MainActivityTest;
import com.jalrera.library.more.RefreshMoreLayout;
import com.jalrera.library.util.PhoneInfoUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class GameTodayHistoryActivityTest {
    /**
     * The second device the server knows besides this phone; it is listed as the child's tablet.
     */
    private static final String TABLET = "tablet-0001";
    private static final String FARM = "com.example.farm.jalrera";
    private static final String RUNNER = "com.example.runner.jalrera";

    @Rule
    public ApiRule api = new ApiRule();

    /**
     * Shared by the helpers: open sets all three, and the first test resets the activity and root
     * after recreate.
     */
    private ActivityController<GameTodayHistoryActivity> mController;
    private GameTodayHistoryActivity mActivity;
    private RefreshMoreLayout mRoot;

    @Test
    public void showsTodaysGamesPerDeviceAndOpensTheFullHistory() throws Exception {
        api.login();
        // This phone gets a 12-minute puzzle session. The tablet only starts the farm game, so the
        // farm game shows as being played on the tablet right now.
        play(PhoneInfoUtil.getDeviceId(RuntimeEnvironment.getApplication()), "com.example.puzzle.jalrera", 12);
        play(TABLET, FARM, 0);
        open("快乐拼图");
        String texts = ApiRule.texts(mRoot);
        // The header shows this phone's 12 minutes at the lowest tier, then the tablet's running
        // game. The device section starts on this phone.
        assertTrue(texts, texts.contains("12分\n今天玩得不多，继续保持\n农场小镇\n正在孩子的平板上游戏\n"));
        assertTrue(texts, texts.contains("本机\n切换设备\n快乐拼图\n12分钟\n"));

        mRoot.findViewById(R.id.today_history_filter).performClick();
        View picker = dialog(mActivity, SelectSingleDeviceDialogFragment.class.getName());
        ListView list = picker.findViewById(R.id.list);
        // Picks the second entry, the tablet, before confirming; the tablet has no finished
        // sessions today.
        list.performItemClick(list.getChildAt(1), 1, 1);
        picker.findViewById(R.id.btn_confirm).performClick();
        ApiRule.idleUntil("the tablet's day", () -> ApiRule.texts(mRoot).contains("孩子的平板\n切换设备\n今天还没有游戏记录"));
        // a recreated screen stays on the picked device
        mActivity = mController.recreate().get();
        mRoot = mActivity.findViewById(R.id.refresh_more_layout);
        ApiRule.idleUntil("the tablet's day again", () -> ApiRule.texts(mRoot).contains("孩子的平板\n切换设备\n今天还没有游戏记录"));

        // the full history holds every device's sessions
        play(TABLET, RUNNER, 20);
        shadowOf(mActivity).clickMenuItem(R.id.action_detail);
        Intent full = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The history screen is built from the intent that the menu item started, so it receives
        // whatever extras the today screen put on it.
        GameHistoryActivity history = Robolectric.buildActivity(GameHistoryActivity.class, full).setup().get();
        ApiRule.idleUntil("the full history", () -> ApiRule.texts(history.getWindow().getDecorView()).contains("快乐拼图"));
        String all = ApiRule.texts(history.getWindow().getDecorView());
        assertTrue(all, all.contains("孩子的平板") && all.contains("跑酷小子"));
    }

    @Test
    public void lockNeedsAVoiceMessageAndUnlockTheAdminPassword() throws Exception {
        api.login();
        // Both games are started on the tablet. The server keeps the runner game locked there, so
        // its row shows the unlock button, while the farm row shows the lock button.
        play(TABLET, FARM, 0);
        play(TABLET, RUNNER, 0);
        open("跑酷小子");
        assertEquals(View.VISIBLE, row("农场小镇").findViewById(R.id.forbidden).getVisibility());
        row("农场小镇").findViewById(R.id.forbidden).performClick();
        View voice = dialog(mActivity, ChangeVoiceDialogFragment.class.getName());
        ((EditText) voice.findViewById(R.id.no_game_edit)).setText("先写作业");
        voice.findViewById(R.id.no_game_commit).performClick();
        ApiRule.idleUntil("the lock", () -> row("农场小镇").findViewById(R.id.un_forbidden).getVisibility() == View.VISIBLE);
        // A locked game reads status 0 here. The unlock below moves the runner game from 0 to 1.
        assertEquals(0, api.server.forbiddenStatus(TABLET, FARM));

        row("跑酷小子").findViewById(R.id.un_forbidden).performClick();
        View admin = dialog(mActivity, "dialog");
        ((EditText) admin.findViewById(R.id.input_pwd)).setText("123456");
        admin.findViewById(R.id.confirm).performClick();
        ApiRule.idleUntil("the refusal", () -> "管理密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, api.server.forbiddenStatus(TABLET, RUNNER));
        assertEquals(View.VISIBLE, row("跑酷小子").findViewById(R.id.un_forbidden).getVisibility());
        ((EditText) admin.findViewById(R.id.input_pwd)).setText("888888");
        admin.findViewById(R.id.confirm).performClick();
        ApiRule.idleUntil("the unlock", () -> row("跑酷小子").findViewById(R.id.forbidden).getVisibility() == View.VISIBLE);
        assertEquals(1, api.server.forbiddenStatus(TABLET, RUNNER));
    }

    @Test
    public void headerTierFollowsTheTotalTime() throws Exception {
        String phone = PhoneInfoUtil.getDeviceId(RuntimeEnvironment.getApplication());
        open("今天还没有游戏记录");
        // The header tier follows the total time. 0 gives below_25min, and a 45-minute session
        // gives below_60min. 45 plus 30 is 75 minutes, which shows as 1.3 hours (1.25 rounded) and
        // gives after_60min.
        assertTier("0秒", R.drawable.below_25min, "今天玩得不多，继续保持");
        play(phone, "com.example.puzzle.jalrera", 45);
        assertTier("45分", R.drawable.below_60min, "今天玩了一会儿，注意休息");
        play(phone, "com.example.numbers.jalrera", 30);
        assertTier("1.3小时", R.drawable.after_60min, "今天玩得有点多了，该休息了");
    }

    private void open(String shown) {
        // A fresh controller per call. The wait below makes sure its first load has finished
        // before the test reads the list.
        mController = Robolectric.buildActivity(GameTodayHistoryActivity.class).setup();
        mActivity = mController.get();
        mRoot = mActivity.findViewById(R.id.refresh_more_layout);
        ApiRule.idleUntil("today's history", () -> ApiRule.texts(mRoot).contains(shown));
    }

    /** Comes back to the screen (which reloads) and reads the header. */
    private void assertTier(String total, int image, String text) {
        // Going from pause to resume makes the screen reload, as when the user comes back, so the
        // header reflects sessions added since the last load.
        mController.pause().stop().restart().start().resume();
        ApiRule.idleUntil("the header", () -> ApiRule.texts(mRoot).contains(total + "\n" + text + "\n"));
        ImageView tier = mRoot.findViewById(R.id.total_time_img);
        assertEquals(image, shadowOf(tier.getDrawable()).getCreatedFromResId());
    }

    private View row(String title) {
        // Reuses the main screen's row lookup on this screen's RecyclerView, so only rows that are
        // laid out can be found.
        return MainActivityTest.row(mRoot.getRecyclerView(), title);
    }

    /** A child's device reports a game it starts (0 minutes) or a session of today (from 00:01). */
    private void play(String device, String pkg, int minutes) throws Exception {
        // Today's midnight in the default zone plus 60000 ms, i.e. 00:01. A 45-minute session then
        // runs from 00:01 to 00:46.
        long start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 60000;
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss", Locale.US);
        // 0 minutes sends c=start, a game running now. Any other value sends c=addHistory with
        // Start and End in yyyy-MM-dd+HH:mm:ss, where the + decodes to a space in the query.
        String call = minutes == 0 ? "start" : "addHistory&Start=" + time.format(start) + "&End=" + time.format(start + minutes * 60000L);
        try (InputStream in = new URL(api.server.baseUrl() + "?m=Game&DeviceId=" + device + "&PackageName=" + pkg + "&c=" + call).openStream()) {
            // The test fails unless the server's JSON carries code 200.
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"code\":200"));
        }
    }
}
