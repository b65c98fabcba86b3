/*
 * Shows the about screen. The about_content string is rendered as HTML in one text view, and
 * tapping the privacy text opens a fixed privacy policy page in the in-app web view.
 */
package com.jalrera.jiejie.me;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.web.WebViewActivity;
import com.jalrera.library.ViewById;

/**
 * About Activity
 */
public class AboutActivity extends JieJieActivity {

    @ViewById(R.id.tv_about)
    private TextView mTvAbout;

    @ViewById(R.id.tv_privacy)
    private TextView mTvPrivacy;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Html.fromHtml turns tags in the resource string into styled text, so the resource may
        // contain markup.
        mTvAbout.setText(Html.fromHtml(getString(R.string.about_content)));
        mTvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.show(AboutActivity.this,"https://static.appmaker.example/api/html/privacy.html");
            }
        });
    }
}
