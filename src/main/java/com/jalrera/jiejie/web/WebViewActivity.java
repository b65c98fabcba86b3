package com.jalrera.jiejie.web;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.R;
import com.jalrera.library.ViewById;
import com.jalrera.library.task.http.HttpUtil;
import com.jalrera.library.util.IntentUtil;

/**
 * Shows a web page; links open inside it and Back goes back through its history first.
 */
public class WebViewActivity extends JieJieActivity {
    private static final String EXTRA_URL = "url";

    @ViewById(R.id.web_view)
    private WebView mWebView;
    @ViewById(R.id.progress_bar)
    private ProgressBar mProgressBar;

    /**
     * IntentUtil starts it in a new task when context is not an activity (receivers).
     */
    public static void show(Context context, String url) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        IntentUtil.startActivity(context, WebViewActivity.class, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });
        // The api.base setting sends pages to this machine like every other request.
        mWebView.loadUrl(HttpUtil.applyApiBase(getIntent().getStringExtra(EXTRA_URL)));
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
