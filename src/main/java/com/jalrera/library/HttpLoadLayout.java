package com.jalrera.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Covers its area while a request bound to it runs: a progress bar while loading, gone on
 * success, the failure message on failure; a click on the message re-runs the request.
 */
public class HttpLoadLayout extends FrameLayout {
    private ProgressBar mProgressBar;
    private TextView mMessageView;
    private Runnable mRetryAction;

    public HttpLoadLayout(Context context) {
        this(context, null);
    }

    public HttpLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mMessageView = new TextView(context);
        mMessageView.setGravity(Gravity.CENTER);
        mMessageView.setVisibility(GONE);
        mMessageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRetryAction != null) {
                    mRetryAction.run();
                }
            }
        });
        addView(mMessageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setClickable(true);
    }

    public void setRetryAction(Runnable retryAction) {
        mRetryAction = retryAction;
    }

    public void onLoadStart() {
        setVisibility(VISIBLE);
        mProgressBar.setVisibility(VISIBLE);
        mMessageView.setVisibility(GONE);
    }

    public void onLoadSuccess() {
        setVisibility(GONE);
    }

    public void onLoadFailed(String info) {
        setVisibility(VISIBLE);
        mProgressBar.setVisibility(GONE);
        mMessageView.setVisibility(VISIBLE);
        mMessageView.setText((TextUtils.isEmpty(info) ? "加载失败" : info) + "\n点击重试");
    }
}
