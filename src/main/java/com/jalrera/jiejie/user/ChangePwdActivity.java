/*
 * Password reset screen for a phone number passed in the "mobile" extra. It requests an SMS code
 * as soon as it opens, and reports send progress in a status text through the SendListener
 * callbacks. Submit validates phone, code, password and confirmation in that order, then calls
 * resetPwd. On success it logs in with the new password, stores the user, and binds the device to
 * that user without waiting. Finally it returns RESULT_OK and closes.
 */
package com.jalrera.jiejie.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.user.data.User;
import com.jalrera.library.DLog;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.http.HttpCallBack;
import com.jalrera.library.ui.PasswordShowManager;
import com.jalrera.library.ui.TextClearManager;
import com.jalrera.library.util.PhoneInfoUtil;
import com.jalrera.library.util.Validator;

public class ChangePwdActivity extends JieJieActivity implements VerifyCodeManager.SendListener {

    @SaveState
    private String mPhone;
    @SaveState
    private final boolean[] mAcquiredVerifyCode = new boolean[1];

    @ViewById(R.id.phone)
    private AutoCompleteTextView mPhoneView;
    @ViewById(R.id.verify_code)
    private EditText mVerifyCodeView;
    @ViewById(R.id.password)
    private EditText mPasswordView;
    @ViewById(R.id.password_again)
    private EditText mPasswordAgainView;
    @ViewById(R.id.submit_button)
    private View mSubmitView;

    @ViewById(R.id.phone_linear)
    private LinearLayout phoneLinea;
    @ViewById(R.id.change_pwd_sms_text)
    private TextView smsText;

    private VerifyCodeManager mVerifyCodeManager;
    private TextClearManager mTextClearManager;
    private PasswordShowManager mPasswordShowManager;
    private PasswordShowManager mPasswordShowAgainManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);

        // The phone comes only from the intent; the field is filled so that VerifyCodeManager and
        // checkPhone, which read the view, see it.
        mPhone = getIntent().getStringExtra("mobile");
        mPhoneView.setText(mPhone);
        // The phone row is hidden, so the user cannot edit the number shown in the status text.
        phoneLinea.setVisibility(View.GONE);

        bindListener();

        View acquireVerifyCodeView = findViewById(R.id.acquire_verify_code);
        // The manager reads the phone from mPhoneView and writes into mAcquiredVerifyCode; this
        // activity is registered as its listener on the next line so the status text follows each
        // send.
        mVerifyCodeManager = new VerifyCodeManager(mPhoneView, (TextView) acquireVerifyCodeView,
                getTaskStarter(), "2", mAcquiredVerifyCode);
        mVerifyCodeManager.setSendListener(this);
        mVerifyCodeManager.updateVerifyCodeState();

        ImageView clearView = (ImageView) findViewById(R.id.clear);
        mTextClearManager = new TextClearManager(mPhoneView, clearView);
        mTextClearManager.updateClearViewState();

        ImageView showView = (ImageView) findViewById(R.id.show);
        mPasswordShowManager = new PasswordShowManager(mPasswordView, showView,
                R.drawable.ico_reg_eye_on, R.drawable.ico_reg_eye);
        mPasswordShowManager.updateShowViewState();

        ImageView showAgainView = (ImageView) findViewById(R.id.show_again);
        mPasswordShowAgainManager = new PasswordShowManager(mPasswordAgainView, showAgainView,
                R.drawable.ico_reg_eye_on, R.drawable.ico_reg_eye);
        mPasswordShowAgainManager.updateShowViewState();

        // 自动点击获取验证码
        acquireVerifyCodeView.performClick();
    }

    private void bindListener() {
        // On leaving the phone field it only marks an invalid number; unlike checkPhone it does
        // not move focus.
        mPhoneView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (view == mPhoneView) {
                    if (!hasFocus) {
                        mPhoneView.setError(null);

                        String phone = mPhoneView.getText().toString();
                        if (!Validator.isMobile(phone)) {
                            mPhoneView.setError(getString(R.string.error_invalid_phone));
                        }
                    }
                }
            }
        });
        mSubmitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All four helpers are released; each was created unconditionally in onCreate.
        mVerifyCodeManager.destroy();
        mTextClearManager.destroy();
        mPasswordShowManager.destroy();
        mPasswordShowAgainManager.destroy();
    }

    private void attemptSubmit() {
        // Short-circuit order: phone, code, password, confirmation. Only the first failing field
        // gets an error and focus.
        if (checkPhone(getString(R.string.error_invalid_phone))
                && checkVerifyCode(getString(R.string.error_verify_code_required))
                && checkPassword(getString(R.string.error_invalid_password))
                && checkPasswordAgain(getString(R.string.error_different_password))) {
            doSubmit();
        }
    }

    private void doSubmit() {
        String url = "https://api.service.example/";
        JieJieParams params = new JieJieParams("User", "resetPwd");
        // Reset uses the phone view's text, while the follow-up login uses mPhone; both hold the
        // intent's number.
        params.put("Mobile", mPhoneView.getText().toString());
        params.put("Pwd", mPasswordView.getText().toString());
        params.put("Sms", mVerifyCodeView.getText().toString());
        getTaskStarter().startTaskWithDialog(url, params, new JieJieCallbackNoResult() {
            @Override
            public void success(JsonVoid resultData, @Nullable String info) {
                // Login starts before the superclass success handling runs, so the reset and login
                // requests follow each other directly.
                doSignIn();
                super.success(resultData, info);
            }
        }, null);
    }

    private void doSignIn() {
        JieJieParams params = new JieJieParams("User", "login");
        // The freshly reset password from the field is used to sign in immediately, so the user
        // does not have to log in again.
        params.put("Mobile", mPhone);
        params.put("Pwd", mPasswordView.getText().toString());
        String url = "https://api.service.example/";

        getTaskStarter().startTaskWithDialog(url, params,
                new JieJieCallback<User>() {
                    @Override
                    public void previewCache(User resultData) {

                    }

                    @Override
                    public void success(User resultData, @Nullable String info) {
                        UserManager.setLoginUser(resultData);
                        UserManager.notifyLoginChanged(ChangePwdActivity.this);
                        // The user id is read back from UserManager after setLoginUser, and the
                        // same id goes to the analytics sign-in and to the device binding.
                        MobclickAgent.onProfileSignIn(UserManager.getLoginUserId());
                        bindUserDevice(UserManager.getLoginUserId());
                        // RESULT_OK is set and the screen closed without waiting for the device
                        // binding, which runs in the background.
                        setResult(RESULT_OK);
                        finish();
                    }
                }, null);
    }

    private void bindUserDevice(String userId) {
        JieJieParams params = new JieJieParams("Device", "bindUser");
        params.put("DeviceId", PhoneInfoUtil.getDeviceId(getApplicationContext()));
        params.put("UserId", userId);
        // Fire-and-forget: success is only logged and failure is ignored, so binding never blocks
        // or alters the login flow.
        getTaskStarter().startTask("https://api.service.example/", params, new HttpCallBack<JsonVoid>() {
            @Override
            public void previewCache(JsonVoid resultData) {
                // No use.
            }

            @Override
            public void success(JsonVoid resultData, @Nullable String info) {
                DLog.log("bind success");
            }

            @Override
            public void failed(@Nullable JsonVoid resultData, int httpStatus, int code,
                               @Nullable String info, @Nullable Throwable e) {

            }
        });
    }

    private boolean checkPhone(String failedMsg) {
        mPhoneView.setError(null);

        boolean valid = true;
        String phone = mPhoneView.getText().toString();
        if (!Validator.isMobile(phone)) {
            mPhoneView.setError(failedMsg);
            mPhoneView.requestFocus();
            valid = false;
        }
        return valid;
    }

    private boolean checkVerifyCode(String failedMsg) {
        mVerifyCodeView.setError(null);

        String verifyCode = mVerifyCodeView.getText().toString();
        boolean valid = true;
        // Only length is checked: "123" fails, while "1234" or anything longer passes with no
        // check on its characters.
        if (TextUtils.isEmpty(verifyCode) || verifyCode.length() < 4) {
            mVerifyCodeView.setError(failedMsg);
            mVerifyCodeView.requestFocus();
            valid = false;
        }
        return valid;
    }

    private boolean checkPassword(String failedMsg) {
        mPasswordView.setError(null);

        boolean valid = true;
        String password = mPasswordView.getText().toString();
        if (!Validator.isPassword(password)) {
            mPasswordView.setError(failedMsg);
            mPasswordView.requestFocus();
            valid = false;
        }
        return valid;
    }

    private boolean checkPasswordAgain(String failedMsg) {
        mPasswordAgainView.setError(null);

        String password = mPasswordView.getText().toString();
        String passwordAgain = mPasswordAgainView.getText().toString();
        boolean valid = true;
        // Example: password "abc123" with confirmation "abc12" fails, and the error goes on the
        // confirmation field, not the password field.
        if (!TextUtils.equals(password, passwordAgain)) {
            mPasswordAgainView.setError(failedMsg);
            mPasswordAgainView.requestFocus();
            valid = false;
        }
        return valid;
    }

    @Override
    public void onStartSend() {
        // Each of the three send callbacks rewrites the same status text with mPhone, so the
        // latest send state replaces the previous one.
        smsText.setText("正在发送验证码至: " + mPhone);
    }

    @Override
    public void onSendSuccess() {
        smsText.setText("已发送验证码至: " + mPhone);
    }

    @Override
    public void onSendFailed() {
        smsText.setText("发送验证码至: " + mPhone + " 失败");
    }
}
