package com.jalrera.jiejie.game;

import static com.jalrera.jiejie.main.MainFragmentTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.main.ChangeVoiceDialogFragment;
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

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class GameTodayHistoryActivityTest {
    private static final String TABLET = "tablet-0001";
    private static final String FARM = "com.example.farm.jalrera";
    private static final String RUNNER = "com.example.runner.jalrera";

    @Rule
    public ApiRule api = new ApiRule();

    private ActivityController<GameTodayHistoryActivity> mController;
    private View mRoot;

    @Test
    public void showsTodaysGamesPerDeviceAndOpensTheFullHistory() throws Exception {
        api.login();
        String phone = PhoneInfoUtil.getDeviceId(RuntimeEnvironment.getApplication());
        play(phone, "com.example.puzzle.jalrera", 12);
        child(TABLET, "start", "PackageName", FARM);
        open("快乐拼图");
        String texts = ApiRule.texts(mRoot);
        assertTrue(texts, texts.contains("12分\n今天玩得不多，继续保持\n"));
        assertTrue(texts, texts.contains("农场小镇\n正在孩子的平板上游戏\n"));
        assertTrue(texts, texts.contains("本机\n切换设备\n快乐拼图\n12分钟\n"));

        mRoot.findViewById(R.id.today_history_filter).performClick();
        View picker = dialog(mController.get(), SelectSingleDeviceDialogFragment.class.getName());
        ListView list = picker.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(1), 1, 1);
        picker.findViewById(R.id.btn_confirm).performClick();
        ApiRule.idleUntil("the tablet's day", () -> ApiRule.texts(mRoot).contains("孩子的平板\n切换设备\n今天还没有游戏记录"));

        shadowOf(mController.get()).clickMenuItem(R.id.action_detail);
        Intent full = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        GameHistoryActivity history = Robolectric.buildActivity(GameHistoryActivity.class, full).setup().get();
        ApiRule.idleUntil("the full history", () -> ApiRule.texts(history.getWindow().getDecorView()).contains("快乐拼图"));
    }

    @Test
    public void lockNeedsAVoiceMessageAndUnlockTheAdminPassword() throws Exception {
        api.login();
        child(TABLET, "start", "PackageName", FARM);
        child(TABLET, "start", "PackageName", RUNNER);
        open("跑酷小子");
        View farm = row("农场小镇");
        View runner = row("跑酷小子");
        assertEquals(View.VISIBLE, farm.findViewById(R.id.forbidden).getVisibility());
        assertEquals(View.VISIBLE, runner.findViewById(R.id.un_forbidden).getVisibility());

        farm.findViewById(R.id.forbidden).performClick();
        View voice = dialog(mController.get(), ChangeVoiceDialogFragment.class.getName());
        ((EditText) voice.findViewById(R.id.no_game_edit)).setText("先写作业");
        voice.findViewById(R.id.no_game_commit).performClick();
        ApiRule.idleUntil("the lock", () -> row("农场小镇").findViewById(R.id.un_forbidden).getVisibility() == View.VISIBLE);
        assertEquals(0, api.server.forbiddenStatus(TABLET, FARM));

        runner.findViewById(R.id.un_forbidden).performClick();
        View admin = dialog(mController.get(), "dialog");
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
        assertTier("0秒", R.drawable.below_25min, "今天玩得不多，继续保持");
        play(phone, "com.example.puzzle.jalrera", 45);
        reload("45分");
        assertTier("45分", R.drawable.below_60min, "今天玩了一会儿，注意休息");
        play(phone, "com.example.numbers.jalrera", 30);
        reload("1.3小时");
        assertTier("1.3小时", R.drawable.after_60min, "今天玩得有点多了，该休息了");
    }

    private void open(String shown) {
        mController = Robolectric.buildActivity(GameTodayHistoryActivity.class).setup();
        mRoot = mController.get().findViewById(R.id.refresh_more_layout);
        ApiRule.idleUntil("today's history", () -> ApiRule.texts(mRoot).contains(shown));
    }

    private void reload(String shown) {
        mController.pause().stop().restart().start().resume();
        ApiRule.idleUntil("today's history", () -> ApiRule.texts(mRoot).contains(shown));
    }

    private void assertTier(String total, int image, String text) {
        assertTrue(ApiRule.texts(mRoot), ApiRule.texts(mRoot).contains(total + "\n" + text + "\n"));
        ImageView tier = mRoot.findViewById(R.id.total_time_img);
        assertEquals(image, shadowOf(tier.getDrawable()).getCreatedFromResId());
    }

    private View row(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((RefreshMoreLayout) mRoot).getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ApiRule.texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** A finished session of today on the device, as the device reports it. */
    private void play(String device, String pkg, int minutes) throws IOException {
        long start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 60000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        child(device, "addHistory", "PackageName", pkg, "Start", format.format(start),
                "End", format.format(start + minutes * 60000L));
    }

    /** A call of the game module on a child's device (Game/start, Game/addHistory). */
    private void child(String device, String method, String... params) throws IOException {
        StringBuilder url = new StringBuilder(api.server.baseUrl() + "?m=Game&c=" + method + "&DeviceId=" + device);
        for (int i = 0; i < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
