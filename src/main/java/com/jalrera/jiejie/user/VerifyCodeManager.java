package com.jalrera.jiejie.user;

import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.util.PfUtil;
import com.jalrera.library.util.Validator;

/**
 * Sends the SMS code when the acquire view is tapped (User/sendSms, Mobile and Type) and counts
 * down before the next send. The send time is stored per type and number, so a recreated screen
 * keeps the countdown and its automatic tap sends nothing while it runs.
 */
public class VerifyCodeManager implements View.OnClickListener {
    private static final long VERIFY_CODE_INTERVAL = 60 * 1000;
    private static final String KEY_VERIFY_CODE_TIME = "VERIFY_CODE_TIME_";

    public interface SendListener {
        void onStartSend();

        void onSendSuccess();

        void onSendFailed();
    }

    private final EditText mPhoneView;
    private final TextView mAcquireView;
    private final TaskStarter mTaskStarter;
    /**
     * "1" sign up, "2" reset password.
     */
    private final String mType;
    private final boolean[] mAcquired;
    private SendListener mSendListener;
    private CountDownTimer mCountDownTimer;

    public VerifyCodeManager(EditText phoneView, TextView acquireView, TaskStarter taskStarter, String type, boolean[] acquired) {
        mPhoneView = phoneView;
        mAcquireView = acquireView;
        mTaskStarter = taskStarter;
        mType = type;
        mAcquired = acquired;
        mAcquireView.setOnClickListener(this);
    }

    public void setSendListener(SendListener sendListener) {
        mSendListener = sendListener;
    }

    @Override
    public void onClick(View v) {
        if (getLeaveVerifyCodeTime() > 0) {
            return;
        }
        String phone = mPhoneView.getText().toString();
        if (!Validator.isMobile(phone)) {
            mPhoneView.setError(v.getContext().getString(R.string.error_invalid_phone));
            mPhoneView.requestFocus();
            return;
        }
        setVerifyCodeTime(System.currentTimeMillis());
        updateVerifyCodeState();
        if (mSendListener != null) {
            mSendListener.onStartSend();
        }
        JieJieParams params = new JieJieParams("User", "sendSms");
        params.put("Mobile", phone);
        params.put("Type", mType);
        mTaskStarter.startTask("https://api.example/", params, new JieJieCallbackNoResult() {
            @Override
            public void success(JsonVoid resultData, @Nullable String info) {
                mAcquired[0] = true;
                if (mSendListener != null) {
                    mSendListener.onSendSuccess();
                }
            }

            @Override
            public void failed(@Nullable JsonVoid resultData, int httpStatus, int code, @Nullable String info, @Nullable Throwable e) {
                super.failed(resultData, httpStatus, code, info, e);
                // A failed send may be retried at once.
                setVerifyCodeTime(0);
                updateVerifyCodeState();
                if (mSendListener != null) {
                    mSendListener.onSendFailed();
                }
            }
        });
    }

    /**
     * Shows the seconds left and disables the view while the countdown runs, else the acquire text.
     */
    public void updateVerifyCodeState() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        long time = getLeaveVerifyCodeTime();
        updateAcquireVerifyCodeView(time);
        if (time > 0) {
            mCountDownTimer = new CountDownTimer(time, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateAcquireVerifyCodeView(getLeaveVerifyCodeTime());
                }

                @Override
                public void onFinish() {
                    mCountDownTimer = null;
                    updateAcquireVerifyCodeView(0);
                }
            }.start();
        }
    }

    private void updateAcquireVerifyCodeView(long time) {
        if (time > 0) {
            mAcquireView.setText(mAcquireView.getContext().getString(R.string.verify_code_wait, (time + 999) / 1000));
        } else {
            mAcquireView.setText(R.string.verify_code_acquire);
        }
        mAcquireView.setEnabled(time <= 0);
    }

    private long getLeaveVerifyCodeTime() {
        long passed = System.currentTimeMillis() - PfUtil.getInstance().getLong(getTimeKey(), 0);
        return Math.max(0, VERIFY_CODE_INTERVAL - passed);
    }

    private void setVerifyCodeTime(long time) {
        PfUtil.getInstance().putLong(getTimeKey(), time);
    }

    private String getTimeKey() {
        return KEY_VERIFY_CODE_TIME + mType + "_" + mPhoneView.getText();
    }

    public void destroy() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mAcquireView.setOnClickListener(null);
    }
}
