/*
 * Dialog that shows a weekly usage summary, passed in as a ShowOffData argument, and lets the user
 * share a picture of it to one of four social platforms. startShare sets mStartSharing and shows a
 * loading view, fetches the picture URL once and caches it in mPicData, then hands the picture to
 * a ShareAction. The share listener sets mIntoSharing when sharing starts. finishShare clears both
 * flags and hides the loader; it runs on result, error, cancel, a failed fetch, or a return to the
 * dialog after sharing began.
 */
package com.jalrera.jiejie.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieDialogFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.game.data.ShowOffData;
import com.jalrera.jiejie.game.data.ShowOffPicData;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.util.PfUtil;

public class WeekShowOffDialogFragment extends JieJieDialogFragment implements View.OnClickListener {

    /**
     * Does nothing until the GUIDE_HAS_SHOWN preference is true. Otherwise it replaces any open
     * copy by tag and shows a new one with the given args, which must hold a ShowOffData under
     * "resultData" for onViewCreated.
     */
    public static void show(FragmentManager manager, Bundle args) {
        if (!PfUtil.getInstance().getBoolean("GUIDE_HAS_SHOWN", false)) {
            return;
        }

        FragmentTransaction ft = manager.beginTransaction();
        String tag = WeekShowOffDialogFragment.class.getName();
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        WeekShowOffDialogFragment f = new WeekShowOffDialogFragment();
        f.setArguments(args);
        f.show(ft, tag);
    }

    @ViewById(R.id.show_off_weixin_share)
    private TextView mWeixinShare;
    @ViewById(R.id.show_off_weixinzone_share)
    private TextView mWeixinZoneShare;
    @ViewById(R.id.show_off_qq_share)
    private TextView mQQShare;
    @ViewById(R.id.show_off_qqzone_share)
    private TextView mQQzoneShare;
    @ViewById(R.id.load_view)
    private View mLoadView;
    private ShowOffData mResultData;
    /**
     * True from the share tap until finishShare runs; while it is set, further share taps are
     * ignored.
     */
    private boolean mStartSharing;
    /**
     * Set by the share listener's onStart; together with mStartSharing it tells onResume that the
     * user went to a share target and has come back.
     */
    private boolean mIntoSharing;
    @SaveState
    private ShowOffPicData mPicData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_JieJie_Dialog);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_show_off, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWeixinShare.setOnClickListener(this);
        mWeixinZoneShare.setOnClickListener(this);
        mQQShare.setOnClickListener(this);
        mQQzoneShare.setOnClickListener(this);

        // The argument is read without a null check, so show() must be given args that contain
        // this key.
        mResultData = getArguments().getParcelable("resultData");

        ((TextView) view.findViewById(R.id.show_off_manage_day)).setText(getString(R.string.show_off_total_manager_day, mResultData.ManagerDays));
        ((TextView) view.findViewById(R.id.show_off_week_day)).setText(mResultData.TotalTime);
        ((TextView) view.findViewById(R.id.show_off_percent)).setText(mResultData.Percent);
        ((TextView) view.findViewById(R.id.show_off_text_appraise)).setText(mResultData.Title);
    }

    @Override
    public void onClick(View view) {
        // Each of the four buttons maps to its own SHARE_MEDIA platform; taps on any other view id
        // are ignored.
        switch (view.getId()) {
            case R.id.show_off_weixin_share:
                startShare(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.show_off_weixinzone_share:
                startShare(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.show_off_qq_share:
                startShare(SHARE_MEDIA.QQ);
                break;
            case R.id.show_off_qqzone_share:
                startShare(SHARE_MEDIA.QZONE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the share target ends a share that was started.
        if (mStartSharing && mIntoSharing) {
            finishShare();
        }
    }

    private void startShare(final SHARE_MEDIA platform) {
        // Blocks a second tap while a fetch or share is still running; only finishShare lets a new
        // one start.
        if (mStartSharing) {
            return;
        }
        mStartSharing = true;
        mLoadView.setVisibility(View.VISIBLE);
        // With a cached picture the share starts at once. Otherwise Game/showOffPic is requested
        // first, and success both caches the result and shares it to the platform chosen for this
        // tap.
        if (mPicData != null) {
            intoShare(platform, mPicData);
        } else {
            JieJieParams p = new JieJieParams("Game", "showOffPic");
            getTaskStarter().startTask("https://api.gamebox-service.example/", p, new JieJieCallback<ShowOffPicData>() {
                @Override
                public void previewCache(ShowOffPicData resultData) {

                }

                @Override
                public void success(ShowOffPicData resultData, @Nullable String info) {
                    mPicData = resultData;
                    intoShare(platform, resultData);
                }

                @Override
                public void failed(@Nullable ShowOffPicData resultData, int httpStatus, int code, @Nullable String info, @Nullable Throwable e) {
                    super.failed(resultData, httpStatus, code, info, e);
                    // A failed fetch resets the flags and hides the loader, so the user can tap
                    // again.
                    finishShare();
                }
            });
        }
    }

    private void intoShare(SHARE_MEDIA platform, ShowOffPicData picData) {
        // The picture is passed by URL, and the ShareAction reports back through shareListener,
        // whose callbacks end the sharing state.
        UMImage image = new UMImage(getContext(), picData.PicUrl);
        new ShareAction(getActivity()).setPlatform(platform)
                .withMedia(image)
                .setCallback(shareListener)
                .share();
    }

    /**
     * Single reset point for the sharing state, reached from the listener, a failed fetch and
     * onResume.
     */
    private void finishShare() {
        mStartSharing = false;
        mIntoSharing = false;
        mLoadView.setVisibility(View.GONE);
    }

    /**
     * onStart only records that the share screen was entered; result, error and cancel each end
     * sharing the same way.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            mIntoSharing = true;
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            finishShare();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            finishShare();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            finishShare();
        }
    };
}
