package com.jalrera.jiejie.main;

import static com.jalrera.jiejie.main.MainFragmentTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrera.jiejie.ApiRule;
import com.jalrera.jiejie.R;
import com.jalrera.library.util.PhoneInfoUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OneStepLockTest {
    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void locksThisPhonesGamesOnTheChosenDevicesWithAVoiceMessage() {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainFragmentTest.install("com.example.farm.jalrera");
        api.login();
        MainActivity main = MainFragmentTest.home(System.currentTimeMillis());

        MainFragmentTest.tap(main, "一键锁定");
        View picker = dialog(main, SelectDeviceDialogFragment.class.getName());
        ListView list = picker.findViewById(R.id.list);
        assertEquals("本机\n孩子的平板\n", ApiRule.texts(list));
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.at_least_one_choice), ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        picker.findViewById(R.id.btn_confirm).performClick();

        View voice = dialog(main, ChangeVoiceDialogFragment.class.getName());
        EditText text = voice.findViewById(R.id.no_game_edit);
        assertEquals("玩得太久啦，休息一下眼睛吧", text.getText().toString());
        // play: the stand-in speaks the text, the file is fetched into the cache and played
        text.setText("该睡觉了");
        voice.findViewById(R.id.play_audio_icons).performClick();
        ApiRule.idleUntil("the message playing", () -> !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        File[] cached = main.getCacheDir().listFiles(File::isFile);
        assertEquals(1, cached.length);
        assertEquals(DataSource.toDataSource(cached[0].getPath()), players.get(0).getDataSource());

        text.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
        voice.findViewById(R.id.no_game_commit).performClick();
        assertEquals(main.getString(R.string.voice_string), ShadowToast.getTextOfLatestToast());
        text.setText("该睡觉了");
        voice.findViewById(R.id.no_game_commit).performClick();
        dialog(main, OneStepLockSuccessDialogFragment.class.getName());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(ChangeVoiceDialogFragment.class.getName()));
        for (String device : new String[]{"tablet-0001", PhoneInfoUtil.getDeviceId(main)}) {
            assertEquals(0, api.server.forbiddenStatus(device, "com.example.farm.jalrera"));
        }
    }
}
