/*
 * First login step: asks for a phone number and lets the server decide whether it needs sign-in or
 * registration. After a local format check, a checkMobile request runs. Success leads to
 * SignUpFragment, failure code 201 leads to SignInFragment, and any other failure goes to the
 * inherited handling. Before either switch, the number is stored in LoginActivity, where the next
 * fragment reads it.
 */
package com.jalrera.jiejie.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.util.Validator;

public class SignInPhoneFragment extends JieJieFragment {

    @ViewById(R.id.sign_in_phone_button)
    TextView mPhoneButton;

    @ViewById(R.id.phone)
    AutoCompleteTextView mPhoneView;

    /**
     * Number captured on the last button click; the request callbacks use this value, not the
     * field's later text.
     */
    private String mPhone;


    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhone = mPhoneView.getText().toString();

                // Clears the previous error, so only a failure from this attempt stays shown.
                mPhoneView.setError(null);
                // An invalid number only shows an error; no request is sent.
                if (!Validator.isMobile(mPhone)) {
                    mPhoneView.setError(getString(R.string.error_invalid_phone));
                } else {
                    JieJieParams jieJieParams = new JieJieParams("User", "checkMobile");
                    jieJieParams.put("Mobile", mPhone);
                    getTaskStarter().startTaskWithDialog("https://api.sample-app.example/", jieJieParams, new JieJieCallbackNoResult() {
                        @Override
                        public void previewCache(JsonVoid resultData) {

                        }

                        @Override
                        public void success(JsonVoid resultData, @Nullable String info) {
                            LoginActivity loginActivity = (LoginActivity) getActivity();
                            loginActivity.setMobile(mPhone);
                            // Added to the back stack, so back returns to the phone entry instead
                            // of closing LoginActivity.
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_view, new SignUpFragment(), null).addToBackStack(null).commit();
                        }
                        @Override
                        public void failed(@Nullable JsonVoid resultData, int httpStatus, int code, @Nullable String info, @Nullable Throwable e) {
                            // 201: the number is already registered, continue with password sign-in
                            if ((code == 201)) {
                                LoginActivity loginActivity = (LoginActivity) getActivity();
                                loginActivity.setMobile(mPhone);
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_view, new SignInFragment(), null).addToBackStack(null).commit();
                            } else {
                                // Any other code falls back to the base callback's failure
                                // handling.
                                super.failed(resultData, httpStatus, code, info, e);
                            }
                        }
                    });

                }
            }
        });


    }

}
