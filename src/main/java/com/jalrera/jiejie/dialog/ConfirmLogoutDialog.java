/*
 * A confirm-logout dialog built from its layout, with setters for the title, the body text and the
 * two buttons' click handlers. The views are looked up once in the constructor, so the setters
 * work before or after show(), which stretches the window to the full screen width.
 */
package com.jalrera.jiejie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalrera.jiejie.R;
import com.jalrera.library.util.PhoneInfoUtil;

/**
 * 确认退出
 */
public class ConfirmLogoutDialog extends Dialog {

    private Context mContext;

    private TextView mTvTitle;

    private TextView mTvContent;

    private TextView mTvDownload;

    private TextView mTvCancel;

    /* -- Constructor -- */

    public ConfirmLogoutDialog(@NonNull Context context) {
        super(context);

        setContentView(R.layout.dialog_of_app_confirm_logout);
        mContext = context;

        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvContent = (TextView) findViewById(R.id.tv_content);
        mTvDownload = (TextView) findViewById(R.id.tv_download);
        mTvCancel = (TextView) findViewById(R.id.tv_cancel);
    }

    /* -- Override Methods  -- */

    @Override
    public void show() {
        // The width is applied after super.show(), on the displayed window's attributes, using the
        // screen width in pixels from PhoneInfoUtil.
        super.show();
        // 设置为屏幕等宽
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        DisplayMetrics dm = PhoneInfoUtil.getScreenPix(mContext);
        lp.width = dm.widthPixels;
        getWindow().setAttributes(lp);
    }

    /* -- Public Methods --  */

    public void setTitle(String value) {
        mTvTitle.setText(value);
    }

    public void setContent(String value) {
        mTvContent.setText(value);
    }

    /**
     * The confirm handler goes on the tv_download view. Neither setter dismisses the dialog, so a
     * listener must call dismiss() itself if the dialog should close.
     */
    public void setConfirmClickListener(View.OnClickListener onClickListener) {
        mTvDownload.setOnClickListener(onClickListener);
    }

    public void setCancelClickListener(View.OnClickListener onClickListener) {
        mTvCancel.setOnClickListener(onClickListener);
    }
}
