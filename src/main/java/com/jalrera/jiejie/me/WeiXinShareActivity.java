/*
 * Shows a QR code fetched from the server, together with a countdown of its lifetime. The
 * countdown measures time from an issue timestamp stored in default shared preferences. While the
 * code is valid, the screen polls the server every five seconds for new bindings and draws their
 * count and avatars. Image and text changes go through inner-handler messages, and the same
 * handler repeats each poll. Polling stops in onPause and restarts in onResume once a QR exists.
 * After expiry or failure, the bottom text becomes a prompt, and tapping it requests a new QR.
 */
package com.jalrera.jiejie.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.me.data.NewBindData;
import com.jalrera.jiejie.me.data.QrData;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.task.TaskGroupTag;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.util.ViewUtil;
import com.jalrera.library.widget.RoundImageView;

public class WeiXinShareActivity extends JieJieActivity implements View.OnClickListener {
    @ViewById(R.id.my_two_image)
    private ImageView mTwoImage;
    @ViewById(R.id.my_two_progress)
    private ImageView mTwoProgressBar;
    @ViewById(R.id.two_image_out)
    private TextView mTextViewOut;
    @ViewById(R.id.weixin_share_fans_lin)
    private LinearLayout fansLin;
    @ViewById(R.id.weixin_share_fans_count)
    private TextView fansCount;
    /**
     * The progress view's animated background, started in getData. It is stopped only when the QR
     * image is ready or the load fails.
     */
    private AnimationDrawable mAnimationDrawable;
    ProgressDialog mProgressDialog;
    @SaveState
    private QrData mQrData;
    /**
     * Message codes handled in handleInnerMessage. REQUEST_NEW_BIND also serves as the delayed
     * message that repeats each poll.
     */
    private static final int LOADING_SUCCESS = 1001;
    private static final int LOADING_FAIL = 1000;
    private static final int LOADING_OUT_TIME = 1002;
    private static final int REQUEST_NEW_BIND = 1003;
    /**
     * Delay in milliseconds between one poll response and the next poll.
     */
    private static final int DELEYTIMES = 5000;
    private CountDownTimer mCountDownTimer;
    /**
     * QR lifetime in milliseconds. It stays 0 until a QR arrives, so until then
     * getLeaveVerifyCodeTime returns 0.
     */
    private long mVerifyCodeInterval;
    /**
     * Tag of the most recent poll task, used by stopPolling to stop it.
     */
    private TaskGroupTag mTaskTag;
    /**
     * Preference key holding the time in milliseconds when the latest QR arrived.
     */
    private static final String KEY_VERIFY_CODE_TIME = "WEIXIN_CODE_TIME";

    public static void show(Context context) {
        IntentUtil.startActivity(context, WeiXinShareActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weixin_share_layout);
        mTextViewOut.setOnClickListener(this);
        // The progress view's background must be an AnimationDrawable, or this cast throws.
        mAnimationDrawable = (AnimationDrawable) mTwoProgressBar.getBackground();
        getData();
    }

    @Override
    protected void handleInnerMessage(Message msg) {
        super.handleInnerMessage(msg);
        switch (msg.what) {
            case LOADING_SUCCESS:
                mTextViewOut.setBackgroundResource(R.drawable.rect_gray);
                // The image loads through the application's Glide manager, so it is not tied to
                // this activity and is cleared in onDestroy.
                Glide.with(getApplicationContext()).load(mQrData.Url).into(new GlideDrawableImageViewTarget(mTwoImage) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(resource, animation);
                        mAnimationDrawable.stop();
                        mTwoProgressBar.setVisibility(View.GONE);
                        mTextViewOut.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case LOADING_FAIL:
                mTextViewOut.setText(R.string.weixin_share_title1);
                mTextViewOut.setBackgroundResource(R.drawable.rect_green);
                Glide.with(getApplicationContext()).load(R.drawable.two_image_fail).into(mTwoImage);
                mAnimationDrawable.stop();
                mTwoProgressBar.setVisibility(View.GONE);
                mTextViewOut.setVisibility(View.VISIBLE);
                break;
            case LOADING_OUT_TIME:
                mTextViewOut.setText(R.string.weixin_share_title1);
                Glide.with(getApplicationContext()).load(R.drawable.two_image_out).into(mTwoImage);
                mTextViewOut.setBackgroundResource(R.drawable.rect_green);
                break;
            case REQUEST_NEW_BIND:
                getWeiXinBindingList();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing once the stored lifetime has run out. Otherwise a one-second countdown starts,
     * and each tick rereads the remaining time from preferences rather than using
     * millisUntilFinished. Polling then restarts from a single loop.
     */
    public void updateVerifyCodeState() {
        long time = getLeaveVerifyCodeTime();
        Log.e("time", time + "");
        if (time > 0) {
            // time is already in milliseconds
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
            };
            mCountDownTimer.start();
            // A loop already running (from onResume or an earlier QR) is stopped first, so one
            // loop polls at a time.
            stopPolling();
            getWeiXinBindingList();
        }
    }

    private void updateAcquireVerifyCodeView(long time) {
        if (time > 0) {
            // Rounds milliseconds up to whole seconds. For example, 4001 ms gives (4001 + 999) /
            // 1000 = 5, and exactly 4000 ms gives 4.
            mTextViewOut.setText(getString(R.string.weixin_code_time, (time + 1000 - 1) / 1000));
        } else if (time == 0) {
            // Zero remaining time posts the expired state. setEnabled below then enables the text,
            // so a tap can fetch a new QR.
            getInnerHandler().sendEmptyMessage(LOADING_OUT_TIME);
        }
        // The text is disabled while seconds remain, so tapping cannot request a QR during a
        // countdown.
        mTextViewOut.setEnabled(!(time > 0));
    }

    /**
     * Remaining time is the lifetime minus the time since the stored timestamp. With a 60000 ms
     * lifetime stored 20000 ms ago, it returns 40000. Anything past expiry returns 0, and a
     * missing key defaults to 0, which makes the elapsed time huge and also gives 0.
     */
    private long getLeaveVerifyCodeTime() {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long lastTime = System.currentTimeMillis() - mPref.getLong(KEY_VERIFY_CODE_TIME, 0);
        if (mVerifyCodeInterval > lastTime) {
            return mVerifyCodeInterval - lastTime;
        } else {
            return 0;
        }
    }

    private void resetLeaveVerifyCodeTime() {
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = mPref.edit();
        editor.putLong(KEY_VERIFY_CODE_TIME, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * The QR request runs without a dialog; the animated progress view is the only loading sign. A
     * failure posts LOADING_FAIL after 2000 ms.
     */
    private void getData() {
        mAnimationDrawable.start();
        mTwoProgressBar.setVisibility(View.VISIBLE);
        JieJieParams params = new JieJieParams("Me", "getQr");
        getTaskStarter().startTask("https://api.server.example/", params, new JieJieCallback<QrData>() {
            @Override
            public void previewCache(QrData resultData) {

            }

            @Override
            public void success(QrData resultData, @Nullable String info) {
                mQrData = resultData;
                // The long literal makes the product a long. An ExpiresIn of 300 gives 300000 ms.
                mVerifyCodeInterval = resultData.ExpiresIn * 1000L;
                // The timestamp must be stored before updateVerifyCodeState reads it, so the
                // countdown starts from the full lifetime rather than an older QR's time.
                resetLeaveVerifyCodeTime();
                updateVerifyCodeState();
                getInnerHandler().sendEmptyMessage(LOADING_SUCCESS);
            }

            @Override
            public void failed(@Nullable QrData resultData, int httpStatus, int code, @Nullable String info, @Nullable Throwable e) {
                super.failed(resultData, httpStatus, code, info, e);
                getInnerHandler().sendEmptyMessageDelayed(LOADING_FAIL, 2000);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the polling that onPause stopped, but only once a QR exists. On first launch
        // the QR success starts polling instead.
        if (mQrData != null) {
            getWeiXinBindingList();
        }
    }

    /**
     * Both success and failure queue another REQUEST_NEW_BIND after DELEYTIMES, so the loop keeps
     * running until stopPolling removes the message and stops the task. A positive Count shows the
     * fan count, and zero clears the text. The avatar row is resized to the returned list.
     */
    private void getWeiXinBindingList() {
        JieJieParams jieJieParams = new JieJieParams("Me", "wechatNewBind");
        mTaskTag = getTaskStarter().startTask("https://api.server.example/", jieJieParams, new JieJieCallback<NewBindData>() {
            @Override
            public void previewCache(NewBindData resultData) {
            }

            @Override
            public void success(NewBindData resultData, @Nullable String info) {
                // Poll again for new bindings
                Message message = Message.obtain();
                message.what = REQUEST_NEW_BIND;
                getInnerHandler().sendMessageDelayed(message, DELEYTIMES);
                if (resultData.Count > 0) {
                    fansCount.setText(getString(R.string.fans_count, resultData.Count));
                } else {
                    fansCount.setText("");
                }
                if (resultData.List.size() > 0) {
                    int mCount = resultData.List.size();
                    ViewUtil.resizeChildrenCount(fansLin, mCount, R.layout.weixin_new_bind_item);
                    for (int i = 0; i < mCount; i++) {
                        NewBindData.NewBindListData listDataItem = resultData.List.get(i);
                        // The item layout's root must be a RoundImageView for this cast.
                        RoundImageView view = (RoundImageView) fansLin.getChildAt(i);
                        Glide.with(WeiXinShareActivity.this).load(listDataItem.Headimgurl).into(view);
                    }
                } else {
                    fansLin.removeAllViews();
                }

            }

            @Override
            public void failed(@Nullable NewBindData resultData, int httpStatus, int code, @Nullable String info, @Nullable Throwable e) {
                super.failed(resultData, httpStatus, code, info, e);
                Message message = Message.obtain();
                message.what = REQUEST_NEW_BIND;
                getInnerHandler().sendMessageDelayed(message, DELEYTIMES);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the poll loop while the screen is hidden; onResume starts it again.
        stopPolling();
    }

    /**
     * Stops both the in-flight poll and the queued message. A response arriving later would
     * otherwise schedule another poll. Before the first poll there is no tag, and a null tag would
     * stop every task, the QR request too.
     */
    private void stopPolling() {
        if (mTaskTag != null) {
            getTaskStarter().stopTask(mTaskTag);
        }
        getInnerHandler().removeMessages(REQUEST_NEW_BIND);
    }

    @Override
    protected void onDestroy() {
        // Glide ends this activity's own loads itself, and asking it for the manager of a
        // destroyed activity throws. The QR loads run on the application's manager, so the QR
        // view is cleared here.
        Glide.clear(mTwoImage);
        // Cancelling stops ticks from touching views and posting messages after the screen is
        // gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.two_image_out:
                // Reachable only while the text is enabled. A new QR restarts the spinner,
                // countdown and polling.
                getData();
                break;
            default:
                break;
        }
    }
}
