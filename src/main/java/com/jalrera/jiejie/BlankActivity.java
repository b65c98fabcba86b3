/*
 * Maps each Page value to the static show method of its screen and calls it with the given
 * context; each of the three values has a case, and the class holds no state.
 */
package com.jalrera.jiejie;

import android.content.Context;

import com.jalrera.jiejie.game.GameTodayHistoryActivity;
import com.jalrera.jiejie.me.GameSettingActivity;
import com.jalrera.jiejie.me.WeiXinShareActivity;

/**
 * Opens the screen behind an app link page.
 */
public class BlankActivity {
    public enum Page {
        settingGame, history, wxshare
    }

    public static void show(Context context, Page page) {
        switch (page) {
            case settingGame:
                GameSettingActivity.show(context);
                break;
            case history:
                GameTodayHistoryActivity.show(context);
                break;
            case wxshare:
                WeiXinShareActivity.show(context);
                break;
        }
    }
}
