/*
 * Registration form for a number the server does not know yet. It fills in the phone from
 * LoginActivity and hides that row. It builds a VerifyCodeManager, a clear-button manager and two
 * password visibility managers, and immediately triggers a code request. The manager reports send
 * progress through the SendListener methods, which write a status line. The sign-up button runs
 * the checks in a fixed order and only then sends the reg request with phone, password and code.
 * On success the user is flagged as a first login, stored, announced to listeners and recorded for
 * analytics, and LoginActivity finishes with RESULT_OK. The managers are rebuilt with each view
 * and destroyed with it.
 */
package com.jalrera.jiejie.user;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.user.data.User;
import com.jalrera.jiejie.web.WebViewActivity;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.ui.PasswordShowManager;
import com.jalrera.library.ui.TextClearManager;
import com.jalrera.library.util.Validator;

public class SignUpFragment extends JieJieFragment implements VerifyCodeManager.SendListener {

    @ViewById(R.id.sign_up_button)
    private View mSignView;

    @ViewById(R.id.phone)
    private AutoCompleteTextView mPhoneView;

    @ViewById(R.id.verify_code)
    private EditText mVerifyCodeView;

    @ViewById(R.id.password)
    private EditText mPasswordView;

    @ViewById(R.id.true_password)
    private EditText mTruePasswordView;

    @ViewById(R.id.choice_image)
    private ImageView mChoiceImage;

    @ViewById(R.id.phone_linear)
    private LinearLayout phoneLinear;

    @ViewById(R.id.sign_up_sms_text)
    private TextView smsText;

    @ViewById(R.id.user_agreement_text)
    private TextView mAgreement;

    /**
     * Saved across recreation; also shown in the send status text.
     */
    @SaveState
    private String mPhone;
    /**
     * The agreement starts as accepted. The flag is not saved, so a recreated fragment starts at
     * true again.
     */
    private boolean mChoiceFlag = true;

    private VerifyCodeManager mVerifyCodeManager;

    private TextClearManager mTextClearManager;

    private PasswordShowManager mPasswordShowManager;

    private PasswordShowManager mTruePasswordShowManager;

    @SaveState
    private final boolean[] mAcquiredVerifyCode = new boolean[1];

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The number entered in the phone step, passed through LoginActivity; a recreated
        // fragment keeps its restored value.
        if (savedInstanceState == null) {
            mPhone = ((LoginActivity)getActivity()).getMobile();
        }
        ((LoginActivity) getActivity()).setTitle(getString(R.string.action_sign_up));

        // The phone row is hidden, yet mPhoneView still holds the number that the code request and
        // doSignUp read.
        mPhoneView.setText(mPhone);
        phoneLinear.setVisibility(View.GONE);

        bindListener();

        TextView acquireVerifyCodeView = (TextView) findViewById(R.id.acquire_verify_code);
        // Receives the phone view to read the number from and the shared flag array.
        mVerifyCodeManager = new VerifyCodeManager(mPhoneView, acquireVerifyCodeView, getTaskStarter(), "1", mAcquiredVerifyCode);
        mVerifyCodeManager.setSendListener(this);
        mVerifyCodeManager.updateVerifyCodeState();


        ImageView clear = (ImageView) findViewById(R.id.clear);
        mTextClearManager = new TextClearManager(mPhoneView, clear);
        mTextClearManager.updateClearViewState();

        ImageView showView = (ImageView) findViewById(R.id.show);
        mPasswordShowManager = new PasswordShowManager(mPasswordView, showView, R.drawable.ico_reg_eye_on, R.drawable.ico_reg_eye);
        mPasswordShowManager.updateShowViewState();

        ImageView trueshowView = (ImageView) findViewById(R.id.true_password_show);
        mTruePasswordShowManager = new PasswordShowManager(mTruePasswordView, trueshowView, R.drawable.ico_reg_eye_on, R.drawable.ico_reg_eye);
        mTruePasswordShowManager.updateShowViewState();

        mChoiceImage.setSelected(mChoiceFlag);
        // Request the verification code right away
        acquireVerifyCodeView.performClick();
    }

    private void bindListener() {
        // Checks the number when the field loses focus, so a bad edit is flagged before the button
        // is pressed.
        mPhoneView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ((v == mPhoneView) && (!hasFocus)) {
                    mPhoneView.setError(null);
                    String phone = mPhoneView.getText().toString();
                    if (!Validator.isMobile(phone)) {
                        mPhoneView.setError(getString(R.string.error_invalid_phone));
                    }
                }
            }
        });
        mSignView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignUp();
            }
        });

        mAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the agreement page in the app's web view.
                WebViewActivity.show(getActivity(), "https://static.sample-app.example/api/html/privacy.html");
            }
        });

        mChoiceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles acceptance; checkUserAgreement reads this flag at sign-up time.
                mChoiceFlag = !mChoiceFlag;
                mChoiceImage.setSelected(mChoiceFlag);

            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases all four managers built in onViewCreated, since they hold views of the
        // destroyed hierarchy.
        mVerifyCodeManager.destroy();
        mTextClearManager.destroy();
        mPasswordShowManager.destroy();
        mTruePasswordShowManager.destroy();
    }

    private void attemptSignUp() {
        // && short-circuits, so checking stops at the first failure and only that field shows an
        // error. The order is phone, code, password, agreement, then the repeated password.
        // Example: a valid number with code "123" fails checkVerifyCode; the password and
        // agreement are not checked and nothing is sent.
        boolean valid = checkPhone(getString(R.string.error_invalid_phone)) && checkVerifyCode(getString(R.string.error_verify_code_required))
                && checkPassword(getString(R.string.error_invalid_password)) && checkUserAgreement(getString(R.string.error_not_agree))&&checkPasswordAgain(getString(R.string.error_different_password));

        if (valid) {
            doSignUp();
        }
    }

    /**
     * Same pattern as the other checks: clear the old error, validate the current text, and on
     * failure set errorMsg and move focus to the field.
     */
    private boolean checkPhone(String errorMsg) {
        // Reset errors.
        mPhoneView.setError(null);

        // Store values at the time of the sign-up attempt.
        String phone = mPhoneView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid phone number.
        if (!Validator.isMobile(phone)) {
            mPhoneView.setError(errorMsg);
            focusView = mPhoneView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    private boolean checkVerifyCode(String errorMsg) {
        // Reset errors.
        mVerifyCodeView.setError(null);

        // Store values at the time of the sign-up attempt.
        String verifyCode = mVerifyCodeView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a verification code of at least 4 characters.
        if (TextUtils.isEmpty(verifyCode) || verifyCode.length() < 4) {
            mVerifyCodeView.setError(errorMsg);
            focusView = mVerifyCodeView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    private boolean checkPassword(String errorMsg) {
        // Reset errors.
        mPasswordView.setError(null);

        // Store values at the time of the sign-up attempt.
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (!Validator.isPassword(password)) {
            mPasswordView.setError(errorMsg);
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Compares both password fields with TextUtils.equals. It runs last, after checkPassword has
     * accepted the first field.
     */
    private boolean checkPasswordAgain(String errorMsg){
        mTruePasswordView.setError(null);

        String password = mPasswordView.getText().toString();
        String truePassword = mTruePasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if(!TextUtils.equals(password,truePassword)){
            mTruePasswordView.setError(errorMsg);
            focusView = mTruePasswordView;
            cancel = true;
        }
        if(cancel){
            focusView.requestFocus();
            return false;
        }else {
            return true;
        }
    }

    /**
     * An ImageView toggle cannot show a field error, so a toast reports the missing agreement.
     */
    private boolean checkUserAgreement(String errorMsg) {
        if (mChoiceFlag) {
            return true;
        } else {
            Toast.makeText(getActivity(), errorMsg,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    /**
     * Values are read from the fields at send time; "Sms" carries the typed verification code.
     */
    private void doSignUp() {
        String url = "https://api.sample-app.example/";
        JieJieParams jieJieParams = new JieJieParams("User", "reg");
        jieJieParams.put("Mobile", mPhoneView.getText().toString());
        jieJieParams.put("Pwd", mPasswordView.getText().toString());
        jieJieParams.put("Sms", mVerifyCodeView.getText().toString());
        getTaskStarter().startTaskWithDialog(url, jieJieParams, new JieJieCallback<User>() {
            @Override
            public void previewCache(User resultData) {

            }

            @Override
            public void success(User resultData, @Nullable String info) {
                // Set before storing, so the saved login user carries the flag.
                resultData.setFirstLogin(true);
                UserManager.setLoginUser(resultData);
                Activity activity = getActivity();
                UserManager.notifyLoginChanged(activity); // 登录信息变化需要通知
                MobclickAgent.onProfileSignIn(UserManager.getLoginUserId());
                // Replaces the canceled result set in LoginActivity.onCreate and reports a
                // successful login to whoever started the screen.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }, null);
    }

    @Override
    public void onStartSend() {
        // Status line for the code request, built from mPhone, the number passed in from the phone
        // step.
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
