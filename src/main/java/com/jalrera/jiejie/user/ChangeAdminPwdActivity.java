/*
 * Screen where a user changes the admin (manage) password by entering their login password plus
 * the new password twice. Submit runs three field checks in order and calls the resetManagePwd API
 * only when all pass, then closes the screen on success. Each password field is paired with an eye
 * icon through its own PasswordShowManager; all three are created in onCreate and released in
 * onDestroy.
 */
package com.jalrera.jiejie.user;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.ui.PasswordShowManager;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.util.Validator;

public class ChangeAdminPwdActivity extends JieJieActivity {

    @ViewById(R.id.password_again)
    private EditText mPasswordAgainView;
    @ViewById(R.id.password_login)
    private EditText mPasswordLoginView;
    @ViewById(R.id.password)
    private EditText mPasswordView;
    @ViewById(R.id.submit_button)
    private View mSubmitView;

    /**
     * Three independent show/hide helpers, one per password field; each is bound to one EditText
     * and its eye ImageView.
     */
    private PasswordShowManager mPasswordShowAgainManager;
    private PasswordShowManager mPasswordShowManager;
    private PasswordShowManager mPasswordShowLoginManager;

    public static void show(Context context) {
        IntentUtil.startActivity(context, ChangeAdminPwdActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_admin_pwd);

        bindListener();

        ImageView showLoginView = (ImageView) findViewById(R.id.show_login);
        mPasswordShowLoginManager = new PasswordShowManager(mPasswordLoginView, showLoginView,
                R.drawable.ico_reg_eye_on, R.drawable.ico_reg_eye);
        // Called right after construction so the icon matches the field's current state before any
        // user interaction.
        mPasswordShowLoginManager.updateShowViewState();

        ImageView showView = (ImageView) findViewById(R.id.show);
        mPasswordShowManager = new PasswordShowManager(mPasswordView, showView,
                R.drawable.ico_reg_eye_on, R.drawable.ico_reg_eye);
        mPasswordShowManager.updateShowViewState();

        ImageView showAgainView = (ImageView) findViewById(R.id.show_again);
        mPasswordShowAgainManager = new PasswordShowManager(mPasswordAgainView, showAgainView,
                R.drawable.ico_reg_eye_on, R.drawable.ico_reg_eye);
        mPasswordShowAgainManager.updateShowViewState();
    }

    private void bindListener() {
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
        // Each manager is released here, after super.onDestroy, because onCreate created all three
        // unconditionally.
        mPasswordShowLoginManager.destroy();
        mPasswordShowManager.destroy();
        mPasswordShowAgainManager.destroy();
    }

    private void attemptSubmit() {
        // The checks short-circuit: the first failure sets that field's error and focus, and later
        // fields are not checked, so only one error shows at a time.
        if (checkPasswordLogin(getString(R.string.error_invalid_password))
                && checkPassword(getString(R.string.error_invalid_password))
                && checkPasswordAgain(getString(R.string.error_different_password))) {
            doSubmit();
        }
    }

    private void doSubmit() {
        String url = "https://api.service.example/";
        // Only the login password and the new password are sent; the confirmation field exists
        // only for the local match check.
        JieJieParams params = new JieJieParams("User", "resetManagePwd");
        params.put("LoginPwd", mPasswordLoginView.getText().toString());
        params.put("NewManagePwd", mPasswordView.getText().toString());
        getTaskStarter().startTaskWithDialog(url, params, new JieJieCallbackNoResult() {
            @Override
            public void success(JsonVoid resultData, @Nullable String info) {
                // The superclass callback runs first, then the screen closes; failures are left
                // entirely to JieJieCallbackNoResult, so the screen stays open with its input.
                super.success(resultData, info);
                finish();
            }
        }, null);
    }

    private boolean checkPasswordLogin(String failedMsg) {
        // Any earlier error is cleared first, so a field that now passes shows no stale message.
        mPasswordLoginView.setError(null);

        String password = mPasswordLoginView.getText().toString();
        boolean valid = true;
        if (!Validator.isPassword(password)) {
            mPasswordLoginView.setError(failedMsg);
            mPasswordLoginView.requestFocus();
            valid = false;
        }
        return valid;
    }

    private boolean checkPassword(String failedMsg) {
        mPasswordView.setError(null);

        String password = mPasswordView.getText().toString();
        boolean valid = true;
        if (!Validator.isPassword(password)) {
            mPasswordView.setError(failedMsg);
            mPasswordView.requestFocus();
            valid = false;
        }
        return valid;
    }

    private boolean checkPasswordAgain(String failedMsg) {
        mPasswordAgainView.setError(null);

        // Compares against the new-password field, not the login one. Example: "abc123" and
        // "abc124" differ, so error_different_password is set on the confirmation field.
        String password = mPasswordView.getText().toString();
        String passwordAgain = mPasswordAgainView.getText().toString();
        boolean valid = true;
        if (!TextUtils.equals(password, passwordAgain)) {
            mPasswordAgainView.setError(failedMsg);
            mPasswordAgainView.requestFocus();
            valid = false;
        }
        return valid;
    }
}
