/*
 * Shows a frameless dialog that asks for the admin password and reports the outcome to whoever
 * opened it as an onActivityResult call with RESULT_OK or RESULT_CANCELED. Either a target
 * fragment or the host activity receives that result. Confirm sends the password to the
 * checkManagePwd API, and mLoading blocks repeat submits while the request runs. A cancel tap, a
 * back-out, or a login screen that does not return RESULT_OK each report a denial. Every outcome
 * then dismisses the dialog.
 */
package com.jalrera.jiejie.user;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrera.jiejie.JieJieDialogFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.http.HttpCallBackNoResult;
import com.jalrera.library.util.Utility;

public class AdminFragment extends JieJieDialogFragment {

    /**
     * Request code for the login screen opened from onViewCreated; onActivityResult uses it to
     * tell that screen's result apart from others reaching this fragment.
     */
    private static final int REQUEST_LOGIN = 1;

    @ViewById(R.id.input_pwd)
    private EditText mInputPwdView;

    @ViewById(R.id.change_admin_pwd)
    private View mChangePwdView;

    @ViewById(R.id.confirm)
    private View mConfirmView;
    @ViewById(R.id.cancel)
    private View mCancelView;
    @ViewById(R.id.loading)
    private View mLoadingView;

    /**
     * True from the moment a check request starts until it fails; onViewCreated uses it to restore
     * the overlay, and submit uses it to ignore further taps.
     */
    private boolean mLoading;

    public static void verify(Fragment targetFragment, int requestCode) {
        show(null, targetFragment, requestCode);
    }

    public static void verify(FragmentActivity activity, int requestCode) {
        show(activity, null, requestCode);
    }

    /**
     * Exactly one of activity and targetFragment is expected to be non-null. The fragment's
     * manager is used when a target is given, otherwise the activity's support manager.
     */
    private static void show(FragmentActivity activity, Fragment targetFragment, int requestCode) {
        FragmentManager fragmentManager;
        if (targetFragment != null) {
            fragmentManager = targetFragment.getFragmentManager();
        } else {
            fragmentManager = activity.getSupportFragmentManager();
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // An existing fragment tagged "dialog" is removed in the same transaction that adds this
        // one, so two such dialogs are never stacked under that tag.
        Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        AdminFragment fragment = new AdminFragment();
        // The request code is stored even when the target is null, because Fragment keeps it
        // separately; sendVerifyResult reads it back with getTargetRequestCode in the activity
        // case too.
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.show(ft, "dialog");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog style must be set here, before the dialog is created, or it has no effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_JieJie_Dialog);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                    @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragmet_input_admin_pwd, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mChangePwdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ChangeAdminPwdActivity.class);
                startActivity(intent);
            }
        });
        // The overlay is clickable so it consumes its own taps while shown; its visibility is
        // rebuilt from mLoading each time the view is recreated.
        mLoadingView.setClickable(true);
        mLoadingView.setVisibility(mLoading ? View.VISIBLE : View.GONE);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyResult(false);
            }
        });
        mConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Runs each time the view is created; a login result comes back through onActivityResult
        // with REQUEST_LOGIN.
        LoginActivity.showIfNotLogin(this, REQUEST_LOGIN);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        sendVerifyResult(false);
    }

    private void submit() {
        // A second tap while a check is in flight is dropped, so only one request is ever
        // outstanding.
        if (mLoading) {
            return;
        }
        final String pwd = mInputPwdView.getText().toString();
        // An empty field only shows a hint toast; no request is sent and the dialog stays open.
        if (pwd.isEmpty()) {
            Toast.makeText(getContext(), R.string.pls_input_admin_pwd, Toast.LENGTH_SHORT).show();
        } else {
            String url = "https://api.service.example/";
            JieJieParams params = new JieJieParams("User", "checkManagePwd");
            params.put("Pwd", pwd);
            mLoading = true;
            mLoadingView.setVisibility(View.VISIBLE);
            getTaskStarter().startTask(url, params, new HttpCallBackNoResult() {

                @Override
                public void success(JsonVoid resultData, @Nullable String info) {
                    sendVerifyResult(true);
                }

                @Override
                public void failed(@Nullable JsonVoid resultData, int httpStatus, int code,
                                   @Nullable String info, @Nullable Throwable e) {
                    // Any failure, whether an HTTP error, an API code or an exception, gets the
                    // same pwd_error toast and re-enables input; the status, code and info are not
                    // inspected.
                    mLoading = false;
                    mLoadingView.setVisibility(View.GONE);
                    Toast.makeText(getContext(), getString(R.string.pwd_error),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void sendVerifyResult(boolean access) {
        int requestCode = getTargetRequestCode();
        // Example: verify(activity, 7) with a correct password ends in onActivityResult(7,
        // RESULT_OK, null) on the activity.
        int resultCode = access ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(requestCode, resultCode, null);
        } else {
            Activity activity = getActivity();
            // Activity.onActivityResult is protected, so it is called by reflection with the exact
            // (int, int, Intent) signature and the boxed request and result codes.
            Utility.invokeMethod(activity, "onActivityResult", new Class[]{int.class, int.class,
                    Intent.class}, new Object[]{requestCode, resultCode, null}, null);
        }
        // Every path through this method closes the dialog after the result has been delivered.
        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A login screen closed without RESULT_OK means no user, so verification is denied. Any
        // other request code is passed to the superclass.
        if (requestCode == REQUEST_LOGIN && resultCode != Activity.RESULT_OK) {
            sendVerifyResult(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
