/*
 * Splash screen that fires two background requests, asks for permission to write to external
 * storage, and moves on to the next screen after a three-second delay. realStart posts message 0
 * to the inner handler. handleInnerMessage then either starts the next screen or, while the
 * activity is paused, defers it to onResume through mWaitingResumeToStartMain. Back skips the
 * wait, and startMain picks AppDownloadActivity or MainActivity and then finishes the splash.
 */
package com.jalrera.jiejie;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalrera.jiejie.download.AppDownloadActivity;
import com.jalrera.jiejie.main.MainActivity;
import com.jalrera.library.DLog;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.task.http.HttpCallBack;
import com.jalrera.library.util.PermissionUtil;
import com.jalrera.library.util.PhoneInfoUtil;

public class SplashActivity extends JieJieActivity {
    private static final int RC_WRITE_EXTERNAL_STORAGE = 0x01;

    private boolean mIsPaused;
    /**
     * Set when the delay ends while the activity is paused, so the next onResume starts the next
     * screen instead of launching it from the background.
     */
    private boolean mWaitingResumeToStartMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // No callback is attached; the init request is fired and left to the task starter.
        getTaskStarter().startAutoCommitTask("https://api.service.example/",
                                             new JieJieParams("Index", "init"));

        initDeviceId();

        // When this returns true, realStart runs now; otherwise the flow continues in
        // onRequestPermissionsResult.
        if (PermissionUtil.requestPermissionIfNeed(this,
                "android.permission.WRITE_EXTERNAL_STORAGE",
                getString(R.string.need_write_external_storage_permission), RC_WRITE_EXTERNAL_STORAGE)) {
            realStart();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RC_WRITE_EXTERNAL_STORAGE: {
                // Only one permission was requested, so any other array length, including an empty
                // one from a cancelled dialog, closes the splash, as does a denial.
                if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                    return;
                }
                realStart();
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void realStart() {
        // Message 0 after 3000 ms drives the transition, and onBackPressed removes this same what
        // value to skip the wait.
        getInnerHandler().sendEmptyMessageDelayed(0, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsPaused = false;

        if (mWaitingResumeToStartMain) {
            mWaitingResumeToStartMain = false;
            startMain();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsPaused = true;
    }

    @Override
    protected void handleInnerMessage(Message msg) {
        if (mIsPaused) {
            mWaitingResumeToStartMain = true;
        } else {
            startMain();
        }
    }

    @Override
    public void onBackPressed() {
        // Once the activity is finishing, back behaves as usual; otherwise the pending delay is
        // dropped so the handler does not call startMain a second time.
        if (isFinishing()) {
            super.onBackPressed();
        } else {
            getInnerHandler().removeMessages(0);
            startMain();
        }
    }

    private void startMain() {
        if (AppDownloadActivity.shouldShow(this)) {
            AppDownloadActivity.show(this);
        } else {
            MainActivity.show(this);
        }

        // Finishing here means back from the next screen does not return to the splash.
        finish();
    }

    private void initDeviceId() {
        JieJieParams params = new JieJieParams("Device", "init");

        // Device attributes sent with the Device/init routing values; OS and OsVersion both carry
        // the release string.
        params.put("DeviceId", PhoneInfoUtil.getDeviceId(this));
        params.put("Mac", PhoneInfoUtil.getMacAddress(this));
        params.put("AndroidId", PhoneInfoUtil.getAndroidId(this));
        params.put("Manufacturer", android.os.Build.MANUFACTURER);
        params.put("Brand", android.os.Build.BRAND);
        params.put("Board", android.os.Build.BOARD);
        params.put("CpuAbi", android.os.Build.CPU_ABI);
        params.put("UserAgent", PhoneInfoUtil.getUserAgent());
        params.put("Width", PhoneInfoUtil.getScreenPix(this).widthPixels);
        params.put("Height", PhoneInfoUtil.getScreenPix(this).heightPixels);
        params.put("Model", android.os.Build.MODEL);
        params.put("Dpi", PhoneInfoUtil.getDensity(this));
        params.put("Imei", PhoneInfoUtil.getImei(this));
        params.put("OS", android.os.Build.VERSION.RELEASE);
        params.put("OsVersion", android.os.Build.VERSION.RELEASE);
        params.put("Operator", PhoneInfoUtil.getOperateName(this));

        getTaskStarter().startTask("https://api.service.example/", params, new HttpCallBack<JsonVoid>() {
            @Override
            public void previewCache(JsonVoid cacheData) {

            }

            @Override
            public void success(JsonVoid data, @Nullable String msg) {
                DLog.log("success info = " + msg);
            }

            @Override
            public void failed(@Nullable JsonVoid data, int code, int innerCode, @Nullable String msg, @Nullable Throwable throwable) {
                DLog.log("failed info = " + msg);
            }
        });
    }
}
