/*
 * Second step of password login, for a number the server already knows. On first creation it takes
 * the number from LoginActivity, and the sign-in button sends that number with the typed password.
 * On success it stores the user, notifies login listeners, records the sign-in for analytics,
 * binds the device to the user id and finishes the activity with RESULT_OK. The forgot link opens
 * ChangePwdActivity for a result, which handleChangePWD receives through its
 * HandleActivityResultOK annotation. A PasswordShowManager handles the password visibility toggle;
 * it is built with the view and released with it.
 */
package com.jalrera.jiejie.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.user.data.User;
import com.jalrera.library.DLog;
import com.jalrera.library.HandleActivityResultOK;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.TaskGroupTag;
import com.jalrera.library.task.http.HttpCallBack;
import com.jalrera.library.ui.PasswordShowManager;
import com.jalrera.library.util.PhoneInfoUtil;
import com.jalrera.library.util.Validator;

public class SignInFragment extends JieJieFragment {
    @ViewById(R.id.sign_in_button)
    private View mSignView;

    @ViewById(R.id.forget)
    private View mForgetView;
    @ViewById(R.id.show)
    private ImageView mShowView;

    @ViewById(R.id.password)
    private EditText mPasswordView;

    /**
     * The number being signed in, kept across recreation by SaveState.
     */
    @SaveState
    private String mPhone;

    private static final int REQUEST_CHANGEPASSWORD = 1;

    /**
     * Tag returned by startTaskWithDialog for the latest login request.
     */
    private TaskGroupTag mLoginTask;

    private PasswordShowManager mPasswordShowManager;

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in_password, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read from the activity on first creation; a recreated fragment keeps its restored value.
        if (savedInstanceState == null) {
            mPhone = ((LoginActivity)getActivity()).getMobile();
        }
        ((LoginActivity) getActivity()).setTitle(getString(R.string.action_sign_in));
        bindListener();

        // Links the password field to the show icon and its two drawables; a new one is built for
        // each view and released in onDestroyView.
        mPasswordShowManager = new PasswordShowManager(mPasswordView, mShowView, R.drawable.ico_reg_eye_on, R.drawable.ico_reg_eye);
        mPasswordShowManager.updateShowViewState();
    }

    private void bindListener() {
        mSignView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSignIn();
            }
        });

        mForgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ChangePwdActivity.class);
                // The number goes along under the "mobile" extra, so the password change starts
                // from the same account.
                intent.putExtra("mobile", mPhone);
                startActivityForResult(intent, REQUEST_CHANGEPASSWORD);
            }
        });


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The manager holds views of the destroyed hierarchy; the next onViewCreated builds a
        // fresh one.
        mPasswordShowManager.destroy();
    }

    /**
     * After a password change (which logs in) the whole login screen closes with RESULT_OK, as
     * after sign-in.
     */
    @HandleActivityResultOK(REQUEST_CHANGEPASSWORD)
    private void handleChangePWD(Intent intent) {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Sends mPhone together with the password as typed at click time; the request runs behind a
     * dialog.
     */
    private void doSignIn() {
        JieJieParams jieJieParams = new JieJieParams("User", "login");
        jieJieParams.put("Mobile", mPhone);
        jieJieParams.put("Pwd", mPasswordView.getText().toString());
        mLoginTask = getTaskStarter().startTaskWithDialog("https://api.sample-app.example/", jieJieParams, new JieJieCallback<User>() {
            @Override
            public void previewCache(User resultData) {

            }

            @Override
            public void success(User resultData, @Nullable String info) {
                // Stored before anything else, since the calls that follow read the login user id
                // back from UserManager.
                UserManager.setLoginUser(resultData);
                Activity activity = getActivity();
                UserManager.notifyLoginChanged(activity); // 登录信息变化需要通知
                MobclickAgent.onProfileSignIn(UserManager.getLoginUserId());
                // The device binding runs as a separate request and does not hold up finishing;
                // its success only shows in the debug log.
                bindUserDevice(UserManager.getLoginUserId());

                // RESULT_OK replaces the RESULT_CANCELED that LoginActivity set in onCreate, so
                // the caller's onActivityResult sees a successful login.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }, null);

    }

    /**
     * Links this device's id to the user on the server. The failed callback is empty, so an error
     * leaves the login unaffected.
     */
    private void bindUserDevice(String userId) {
        JieJieParams jieJieParams = new JieJieParams("Device", "bindUser");
        jieJieParams.put("DeviceId", PhoneInfoUtil.getDeviceId(getContext()));
        jieJieParams.put("UserId", userId);
        getTaskStarter().startTask("https://api.sample-app.example/", jieJieParams, new HttpCallBack<JsonVoid>() {
            @Override
            public void previewCache(JsonVoid resultData) {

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

    /**
     * When Validator.isPassword rejects the text, shows errorMsg on the password field, focuses it
     * and returns false; otherwise returns true after clearing any earlier error.
     */
    private boolean checkPassword(String errorMsg) {
        // Reset errors.
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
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
}
