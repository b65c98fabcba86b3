/*
 * Sends user feedback: the confirm button reads the content and phone fields and, if content is
 * non-empty, posts a "Feedback/add" request with the login user id, content, phone and device id
 * through startTaskWithDialog. On success the server's info text is toasted and the screen closes;
 * with empty content only a tip toast is shown and nothing is sent.
 */
package com.jalrera.jiejie.me;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.user.UserManager;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.util.PhoneInfoUtil;

public class FeedbackActivity extends JieJieActivity {
    @ViewById(R.id.btn_confirm)
    private Button   mBtnConfirm;
    @ViewById(R.id.et_content)
    private EditText mEtContent;
    @ViewById(R.id.et_phone)
    private EditText mEtPhone;

    public static void show(Context context) {
        IntentUtil.startActivity(context, FeedbackActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    /**
     * Only the content is checked; a blank phone field is sent as an empty string.
     */
    private void confirm() {
        String content = mEtContent.getText().toString();
        String phone = mEtPhone.getText().toString();

        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.feedback_content_empty_tips, Toast.LENGTH_LONG).show();
        } else {

            JieJieParams params = new JieJieParams("Feedback", "add");
            params.put("UserId", UserManager.getLoginUserId());
            params.put("Content", content);
            params.put("Mobile", phone);
            params.put("DeviceId", PhoneInfoUtil.getDeviceId(this));
            getTaskStarter().startTaskWithDialog("https://api.example/", params, new JieJieCallback<JsonVoid>() {
                // Cached results are ignored; only a live success toasts and closes the screen.
                @Override
                public void previewCache(JsonVoid resultData) {

                }

                @Override
                public void success(JsonVoid resultData, @Nullable String info) {
                    Toast.makeText(FeedbackActivity.this, info, Toast.LENGTH_LONG).show();
                    finish();
                }
            }, null);
        }
    }
}
