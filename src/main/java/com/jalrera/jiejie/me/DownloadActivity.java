/*
 * Displays the activity_download layout and adds no other behaviour on top of the base activity.
 */
package com.jalrera.jiejie.me;

import android.os.Bundle;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.R;

public class DownloadActivity extends JieJieActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
    }
}
