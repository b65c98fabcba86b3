/*
 * Shows and edits the lock-screen time limits: a single-session length, a daily total, and three
 * on/off switches. When the screen becomes visible, onStart either loads the config from the
 * server into mTimeSelectData or, for a logged-out user, shows fixed defaults with every switch
 * off. Every click goes through runWhenVerified: it asks for login first, then for admin
 * verification, and only then runs the action. Each admin result handler sets mHasAdminPwdTrue and
 * repeats the clicked action. Picker results post the new length, and switch toggles flip a flag
 * in mTimeSelectData, post it with updateFlagByType and redraw the three icons.
 */
package com.jalrera.jiejie.time;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrera.jiejie.BottomItemSelectDialogFragment;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.me.data.TimeSelectData;
import com.jalrera.jiejie.user.AdminFragment;
import com.jalrera.jiejie.user.LoginActivity;
import com.jalrera.jiejie.user.UserManager;
import com.jalrera.library.HandleActivityResultOK;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.util.IntentUtil;

import java.util.ArrayList;

/**
 * 锁屏时间设置界面
 */
public class TimeSelectActivity extends JieJieActivity implements View.OnClickListener {
    /**
     * Request codes for login, admin checks and the two pickers. Each code pairs with the handler
     * annotated with the same value, so the codes must stay distinct.
     */
    private static final int REQUEST_SELECT_LOGIN = 3;
    private static final int REQUEST_MINUTE_SETTING = 1;
    private static final int REQUEST_HOUR_SETTING = 2;
    private static final int REQUEST_MINUTE_ADMIN = 4;
    private static final int REQUEST_HOUR_ADMIN = 5;
    private static final int REQUEST_SET_ADMIN = 6;
    private static final int REQUEST_SINGLE_TIME_FLAG_ADMIN = 7;
    private static final int REQUEST_TOTAL_TIME_ADMIN = 8;
    private static final int REQUEST_DURATION_FLAG_ADMIN = 9;
    @ViewById(R.id.time_select_title)
    private TextView mTotalTile;
    @ViewById(R.id.time_select_single_time)
    private TextView mSelectSingleTimeSet;
    @ViewById(R.id.time_select_day_time)
    private TextView mSelectDayTimeSet;
    @ViewById(R.id.time_select_go_setting)
    private TextView mGoSettingBtn;
    @ViewById(R.id.time_select_btn1)
    private ImageView mImageSelectBtn1;
    @ViewById(R.id.time_select_btn2)
    private ImageView mImageSelectBtn2;
    @ViewById(R.id.time_select_btn3)
    private ImageView mImageSelectBtn3;

    /**
     * Set by any successful admin check, and by a login whose user is marked as first login. Once
     * true, runWhenVerified skips verification until onDestroy clears it, so it lasts only for
     * this activity instance.
     */
    private boolean mHasAdminPwdTrue;
    /**
     * Null until loadData delivers a result. The three Change*Flag methods return early while it
     * is null, and the pickers never update it.
     */
    private TimeSelectData mTimeSelectData;

    public static void show(Context context) {
        IntentUtil.startActivity(context, TimeSelectActivity.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_of_time_set_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_time_help:
                TimeSettingHelpDialogFragment.show(getSupportFragmentManager());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The "select" extra is an index into MinuteChoice.values(). This works because
     * singleTimeRequest builds its labels in enum order, so index 2 is the third constant. A
     * missing extra falls back to 0, the first constant.
     */
    @HandleActivityResultOK(REQUEST_MINUTE_SETTING)
    private void handleMinuteSetting(Intent intent) {
        int choice = intent.getIntExtra("select", 0);
        MinuteChoice minuteChoice = MinuteChoice.values()[choice];
        // The label changes before the server replies, and the server posts only the "Single"
        // value.
        mSelectSingleTimeSet.setText(minuteChoice.toString());

        JieJieParams params = new JieJieParams("Time", "setTimeLengthConfig");
        params.put("Single",minuteChoice.getValue());
        getTaskStarter().startAutoCommitTask("https://api.sample-host.example/",params);
    }

    @HandleActivityResultOK(REQUEST_HOUR_SETTING)
    private void handleHourSetting(Intent intent) {
        int choice = intent.getIntExtra("select", 0);
        HourChoice hourChoice = HourChoice.values()[choice];
        mSelectDayTimeSet.setText(hourChoice.toString());
        JieJieParams params = new JieJieParams("Time", "setTimeLengthConfig");
        params.put("Total",hourChoice.getValue());
        getTaskStarter().startAutoCommitTask("https://api.sample-host.example/",params);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_select_layout);
        // Each switch icon and its text share onClick with the settings button, so six views are
        // routed by id.
        mImageSelectBtn1.setOnClickListener(this);
        mSelectSingleTimeSet.setOnClickListener(this);
        mImageSelectBtn2.setOnClickListener(this);
        mSelectDayTimeSet.setOnClickListener(this);
        mImageSelectBtn3.setOnClickListener(this);
        mGoSettingBtn.setOnClickListener(this);

    }


    /**
     * 请求后台数据
     */
    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again each time the screen comes back into view, for example after
        // TimeSettingActivity closes, so the config is reloaded each time. In the logged-out
        // branch mTimeSelectData is left as it was.
        if (UserManager.hasLogin()) {
            loadData();
        }else {
            mTotalTile.setText(getString(R.string.time_set_help_text1));
            mSelectSingleTimeSet.setText("15分钟");
            mSelectDayTimeSet.setText("1小时");
            mImageSelectBtn1.setImageResource(R.drawable.time_set_select_off);
            mImageSelectBtn2.setImageResource(R.drawable.time_set_select_off);
            mImageSelectBtn3.setImageResource(R.drawable.time_set_select_off);
        }

    }

    private void loadData() {
        JieJieParams jieJieParams = new JieJieParams("Time", "getTimeConfig");
        getTaskStarter().startTask("https://api.sample-host.example/", jieJieParams, new JieJieCallback<TimeSelectData>(){

                    // Cached data goes through success, so it is drawn the same way before the
                    // network result replaces it.
                    @Override
                    public void previewCache(TimeSelectData resultData) {
                        success(resultData, null);
                    }

                    @Override
                    public void success(TimeSelectData resultData, @Nullable String info) {
                        mTimeSelectData = resultData;
                        // -1 shows the no-limit text; any other value is the number followed by a
                        // unit string. For example, SingleTime 30 becomes "30" plus the minute
                        // string.
                        if (resultData.SingleTime == -1) {
                            mSelectSingleTimeSet.setText(getString(R.string.no_limit));
                        } else {
                            mSelectSingleTimeSet.setText(resultData.SingleTime + getString(R.string.minute));
                        }
                        if (resultData.TotalTime == -1) {
                            mSelectDayTimeSet.setText(getString(R.string.no_limit));
                        } else {
                            mSelectDayTimeSet.setText(resultData.TotalTime + getString(R.string.hour));
                        }
                        updateFlagUiByData(resultData);
                        // A DurationDataFlag of 0 means no schedule is stored yet, so the button
                        // offers to set one; otherwise it offers to view it.
                        if (resultData.DurationDataFlag == 0) {
                            mGoSettingBtn.setText(getString(R.string.go_setting));
                        } else {
                            mGoSettingBtn.setText(getString(R.string.go_looking));
                        }
                    }

                }
        );
    }

    /**
     * 通过数据来更新三个btn的UI
     * @param data
     */
    private void updateFlagUiByData(TimeSelectData data) {
        // Only 0 shows the off icon; any other flag value shows on.
        mImageSelectBtn1.setImageResource(data.SingleTimeFlag==0?R.drawable.time_set_select_off:R.drawable.time_set_select_on);
        mImageSelectBtn2.setImageResource(data.TotalTimeFlag==0?R.drawable.time_set_select_off:R.drawable.time_set_select_on);
        mImageSelectBtn3.setImageResource(data.DurationFlag==0?R.drawable.time_set_select_off:R.drawable.time_set_select_on);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets admin verification and clears the first-login mark on the logged-in user, if
        // there is one.
        mHasAdminPwdTrue = false;
        if (UserManager.getLoginUser()!=null)
            UserManager.getLoginUser().setFirstLogin(false);
    }

    @HandleActivityResultOK(REQUEST_SELECT_LOGIN)
    private void handSelectLogin(Intent intent) {
        // A first-login user skips admin verification afterwards. The clicked action is not
        // repeated here; the user has to tap again.
        if (UserManager.hasFirstLogin()) {
            mHasAdminPwdTrue = true;
        }
        mTotalTile.setText(getString(R.string.time_set_help_text2));
    }

    @HandleActivityResultOK(REQUEST_MINUTE_ADMIN)
    private void handMinuteAdmin(Intent intent) {
        if (!mHasAdminPwdTrue) {
            mHasAdminPwdTrue = true;
        }
        singleTimeRequest();
    }

    @HandleActivityResultOK(REQUEST_HOUR_ADMIN)
    private void handHourAdmin(Intent intent) {
        if (!mHasAdminPwdTrue) {
            mHasAdminPwdTrue = true;
        }
        hourTimeRequest();
    }

    @HandleActivityResultOK(REQUEST_SET_ADMIN)
    private void handSetAdmin(Intent intent) {
        if (!mHasAdminPwdTrue) {
            mHasAdminPwdTrue = true;
        }
        // Opens the settings screen in edit mode, which keeps TimeSettingActivity from asking the
        // server which mode to use.
        TimeSettingActivity.show(getApplicationContext(), TimeSettingActivity.Mode.edit);
    }

    @HandleActivityResultOK(REQUEST_SINGLE_TIME_FLAG_ADMIN)
    private void handSingleTimeAdmin(Intent intent) {
        if (!mHasAdminPwdTrue) {
            mHasAdminPwdTrue = true;
        }
        ChangeSingleTimeFlag();

    }

    @HandleActivityResultOK(REQUEST_TOTAL_TIME_ADMIN)
    private void handTotalTimeAdmin(Intent intent) {
        if (!mHasAdminPwdTrue) {
            mHasAdminPwdTrue = true;
        }
        ChangeTotalTimeFlag();

    }

    @HandleActivityResultOK(REQUEST_DURATION_FLAG_ADMIN)
    private void handDuringTimeAdmin(Intent intent) {
        if (!mHasAdminPwdTrue) {
            mHasAdminPwdTrue = true;
        }
        ChangeDuringTimeFlag();

    }

    private void singleTimeRequest() {
        // The list is built in enum order, and selectedIndex preselects the entry whose text
        // matches the current label. It stays -1 when nothing matches, for example when the label
        // shows the no-limit text.
        ArrayList<String> labels = new ArrayList<>();
        int selectedIndex = -1;
        int index = 0;
        for (MinuteChoice value : MinuteChoice.values()) {
            labels.add(value.toString());
            if (TextUtils.equals(value.toString(), mSelectSingleTimeSet.getText().toString()))
                selectedIndex = index;
            index++;
        }
        // The chosen index comes back under REQUEST_MINUTE_SETTING and reaches
        // handleMinuteSetting.
        BottomItemSelectDialogFragment.show(this, null, labels, selectedIndex, REQUEST_MINUTE_SETTING);

    }

    private void hourTimeRequest() {
        ArrayList<String> labels = new ArrayList<>();
        // Same matching as singleTimeRequest. It stays -1 when the day label matches no HourChoice
        // text, for example the no-limit text.
        int selectedIndex = -1;
        int index = 0;
        for (HourChoice value : HourChoice.values()) {
            labels.add(value.toString());
            if (TextUtils.equals(value.toString(), mSelectDayTimeSet.getText().toString()))
                selectedIndex = index;
            index++;
        }
        // The result comes back under REQUEST_HOUR_SETTING and reaches handleHourSetting.
        BottomItemSelectDialogFragment.show(this, null, labels, selectedIndex, REQUEST_HOUR_SETTING);

    }

    /**
     * Does nothing until loadData has set mTimeSelectData. The local flag and the UI change before
     * the server answers. Type 1 is the single-session switch.
     */
    private void ChangeSingleTimeFlag() {
        if (mTimeSelectData == null) return;
        if (mTimeSelectData.SingleTimeFlag ==0) {
            mTimeSelectData.SingleTimeFlag = 1;
        } else {
            mTimeSelectData.SingleTimeFlag = 0;
        }
        updateFlagByType(mTimeSelectData.SingleTimeFlag,1);
        updateFlagUiByData(mTimeSelectData);
    }
    /**
     * 总时长开关
     */
    private void ChangeTotalTimeFlag() {
        // Type 2 is the daily-total switch. A flag of 0 becomes 1, and any other value becomes 0.
        // The local flag and icon change before the server replies.
        if (mTimeSelectData == null) return;
        if (mTimeSelectData.TotalTimeFlag==0) {
            mTimeSelectData.TotalTimeFlag = 1;
        } else {
            mTimeSelectData.TotalTimeFlag = 0;
        }
        updateFlagByType(mTimeSelectData.TotalTimeFlag,2);
        updateFlagUiByData(mTimeSelectData);
    }

    /**
     * 计划时间开关
     */
    private void ChangeDuringTimeFlag() {
        if (mTimeSelectData == null) return;
        if (mTimeSelectData.DurationFlag==0) {
            if (mTimeSelectData.DurationDataFlag != 0) {
                mTimeSelectData.DurationFlag = 1;
                updateFlagByType(mTimeSelectData.DurationFlag,3);
                updateFlagUiByData(mTimeSelectData);
            } else if(mTimeSelectData.DurationDataFlag == 0){
                Toast.makeText(getApplicationContext(), getString(R.string.not_set_manage_time), Toast.LENGTH_SHORT).show();
            }
        } else {
            mTimeSelectData.DurationFlag = 0;
            updateFlagByType(mTimeSelectData.DurationFlag,3);
            updateFlagUiByData(mTimeSelectData);
        }

    }

    @Override
    public void onClick(View v) {
        // Each view passes its own id as viewId, plus the admin request code whose handler repeats
        // the same action after verification.
        switch (v.getId()) {
            case R.id.time_select_btn1:
                runWhenVerified(REQUEST_SINGLE_TIME_FLAG_ADMIN, R.id.time_select_btn1);
                break;
            case R.id.time_select_single_time:
                runWhenVerified(REQUEST_MINUTE_ADMIN, R.id.time_select_single_time);
                break;
            case R.id.time_select_btn2:
                runWhenVerified(REQUEST_TOTAL_TIME_ADMIN,R.id.time_select_btn2);
                break;
            case R.id.time_select_day_time:
                runWhenVerified(REQUEST_HOUR_ADMIN, R.id.time_select_day_time);
                break;
            case R.id.time_select_btn3:
                runWhenVerified(REQUEST_DURATION_FLAG_ADMIN, R.id.time_select_btn3);
                break;
            case R.id.time_select_go_setting:
                runWhenVerified(REQUEST_SET_ADMIN, R.id.time_select_go_setting);

                break;
        }
    }

    /**
     * Three outcomes: not logged in goes to login; verified runs the action for viewId at once;
     * otherwise verification starts with requestCode.
     */
    private void runWhenVerified(int requestCode, int viewId) {
        if (!UserManager.hasLogin()) {//需要登录
            // The login result goes to handSelectLogin, which does not repeat the action that
            // triggered it.
            LoginActivity.showIfNotLogin(this, REQUEST_SELECT_LOGIN);
        } else if (mHasAdminPwdTrue) {
            if (R.id.time_select_single_time == viewId) // 单次时长
                singleTimeRequest();
            else if (R.id.time_select_day_time == viewId) // 总时长
                hourTimeRequest();
            else if (R.id.time_select_go_setting == viewId) { // 数据跳转
                TimeSettingActivity.show(getApplicationContext(), TimeSettingActivity.Mode.edit);
            } else if (R.id.time_select_btn1 == viewId) { // 单次开关
                ChangeSingleTimeFlag();
            } else if (R.id.time_select_btn2 == viewId) { // 总开关
                ChangeTotalTimeFlag();
            } else if (R.id.time_select_btn3 == viewId) { // 定时时间开关
                ChangeDuringTimeFlag();
            }
        } else {
            // An OK result comes back under requestCode to the matching hand* handler, which then
            // runs the action.
            AdminFragment.verify(this, requestCode);
        }
    }

    /**
     * type is 1, 2 or 3 for single, total or scheduled, as passed by the Change*Flag methods. The
     * callback adds nothing beyond the base success handling, so the reply never changes local
     * state.
     */
    private void updateFlagByType(int flag, final int type) {
        JieJieParams jieJieParams = new JieJieParams("Time", "updateFlag");
        jieJieParams.put("Type", type);
        jieJieParams.put("Flag", flag);
        getTaskStarter().startAutoCommitTask("https://api.sample-host.example/", jieJieParams, new JieJieCallbackNoResult(){
            @Override
            public void success(JsonVoid resultData, @Nullable String info) {
                super.success(resultData, info);

            }
        });
    }

}
