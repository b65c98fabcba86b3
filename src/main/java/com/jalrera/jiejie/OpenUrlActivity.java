/*
 * Opens the URL passed in the OpenUrl extra through UrlRouter, then finishes at once whether or
 * not routing happened. A missing extras bundle throws inside the try, the exception is printed,
 * and the activity still reaches finish().
 */
package com.jalrera.jiejie;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalrera.library.DLog;

public class OpenUrlActivity extends JieJieActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        try {
            String openUrl = extras.getString("OpenUrl", "");
            if (!TextUtils.isEmpty(openUrl)) {
                DLog.log("openUrl");
                UrlRouter.open(this, openUrl, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }
}
