package com.jalrera.jiejie.game;

import com.jalrera.jiejie.JieJieActivity;

/**
 * 秀一秀 界面
 */

public class ShowOffActivity extends JieJieActivity {
}
