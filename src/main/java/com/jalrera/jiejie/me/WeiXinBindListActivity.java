/*
 * Shows the accounts bound to this user, reloading them from the server in both onStart and
 * onResume and drawing one row per account with avatar and nickname. Each row's tag holds its list
 * index. A long press records that index, highlights the row and shows a popup above it whose
 * delete option starts admin verification. When verification returns OK, the account at the
 * recorded index is unbound on the server, removed from mResultData.FansList and the rows are
 * redrawn.
 */
package com.jalrera.jiejie.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.me.data.WeixinBindData;
import com.jalrera.jiejie.user.AdminFragment;
import com.jalrera.library.HandleActivityResultOK;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.util.ViewUtil;
import com.jalrera.library.widget.RoundImageView;

import java.util.List;

public class WeiXinBindListActivity extends JieJieActivity implements View.OnLongClickListener {
    @ViewById(R.id.weixin_bind_add)
    private LinearLayout mAddWeiXinBind;
    @ViewById(R.id.weixin_bind_Lin)
    private LinearLayout mBindLin;
    @ViewById(R.id.hasBinded_count_text)
    private TextView hasBindedText;
    private static final int REQUEST_UNBIND_VERIFY = 1;
    private PopupWindow mPopupWindow;
    @SaveState
    private WeixinBindData mResultData;
    @SaveState
    private int currentPosition;
    /**
     * The row highlighted by the last long press; the popup's dismiss listener turns it back to
     * white.
     */
    private View mPressedRow;
    /**
     * The popup's delete label, whose measured size positions the popup in showDialog.
     */
    private TextView mTvDelete;

    public static void show(Context context) {
        IntentUtil.startActivity(context, WeiXinBindListActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weixin_bind_layout);
        bindClickListener();
    }


    /**
     * The request shows a dialog, and cached previews are ignored, so only a network result is
     * stored and drawn. onStart and onResume both call this, so a fresh start sends two requests.
     */
    private void getWeixinChatBindList() {
        JieJieParams params = new JieJieParams("Me", "wechatBindList");
        getTaskStarter().startTaskWithDialog("https://api.server.example/", params, new JieJieCallback<WeixinBindData>() {
            @Override
            public void previewCache(WeixinBindData resultData) {
            }

            @Override
            public void success(WeixinBindData resultData, @Nullable String info) {
                mResultData = resultData;
                setLinChildLayout(resultData.FansList);
            }
        });
    }

    /**
     * Rows are resized to the list length, and existing child views are refilled rather than
     * rebuilt. Each tag is its index, so 3 accounts get tags 0, 1 and 2. Removing the middle one
     * and redrawing leaves 2 rows tagged 0 and 1. A null or empty list shows the no-binding text
     * and removes every row.
     */
    public void setLinChildLayout(List<WeixinBindData.FansListData> fansListData) {
        if (fansListData != null && fansListData.size() > 0) {
            int mCount = fansListData.size();
            ViewUtil.resizeChildrenCount(mBindLin, mCount, R.layout.weixin_bind_item);
            for (int i = 0; i < mCount; i++) {
                View view = mBindLin.getChildAt(i);
                RoundImageView imageView = (RoundImageView) view.findViewById(R.id.weixin_icon);
                TextView textview = (TextView) view.findViewById(R.id.weixin_name);
                WeixinBindData.FansListData itemData = fansListData.get(i);
                Glide.with(this).load(itemData.HeadImgUrl).into(imageView);
                textview.setText(itemData.Nickname);
                view.setTag(i);
                view.setOnLongClickListener(this);
            }
            hasBindedText.setText(getString(R.string.binded_wechat));
        } else {
            hasBindedText.setText(getString(R.string.no_bind_wechat));
            mBindLin.removeAllViews();
        }
    }

    /**
     * currentPosition is the index captured at the last long press. It picks the account whose
     * Openid is sent.
     */
    @HandleActivityResultOK(REQUEST_UNBIND_VERIFY)
    private void UnbindOneRequestAdmin(Intent data) {
        JieJieParams jieJieParams = new JieJieParams("Me", "wechatUnBind");
        // This object is kept for the success callback, which removes this exact entry.
        final WeixinBindData.FansListData fan = mResultData.FansList.get(currentPosition);
        jieJieParams.put("Openid", fan.Openid);
        getTaskStarter().startTaskWithDialog("https://api.server.example/", jieJieParams, new JieJieCallbackNoResult() {
            @Override
            public void previewCache(JsonVoid resultData) {
            }

            @Override
            public void success(JsonVoid resultData, @Nullable String info) {
                Toast.makeText(getApplicationContext(), "解绑成功", Toast.LENGTH_SHORT).show();
                // A reload in onStart or onResume may have replaced the list since the request,
                // so the unbound account is removed as an object, not by its old index. The
                // redraw that follows renumbers the row tags to match the shortened list.
                mResultData.FansList.remove(fan);
                setLinChildLayout(mResultData.FansList);
                // A recreated screen has no popup.
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
            }

            @Override
            public void failed(@Nullable JsonVoid resultData, int httpStatus, int code, @Nullable String info, @Nullable Throwable e) {
                super.failed(resultData, httpStatus, code, info, e);
                // Only result code 201 shows the failure toast and closes the popup. Other
                // failures get just the base handling from super.failed.
                if (code == 201) {
                    Toast.makeText(getApplicationContext(), "解绑失败", Toast.LENGTH_SHORT).show();
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                    }
                }

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWeixinChatBindList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWeixinChatBindList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void bindClickListener() {
        mAddWeiXinBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the QR screen. Coming back runs onStart and onResume, which reload the
                // list with any new binding.
                WeiXinShareActivity.show(getApplicationContext());
            }
        });
    }

    @Override
    public boolean onLongClick(View v) {
        // The tag is the int index set in setLinChildLayout.
        currentPosition = (int) v.getTag();
        Log.e("currentPosition", "" + currentPosition);
        mPressedRow = v;
        // The pressed row stays highlighted while the popup is open. The dismiss listener resets
        // mPressedRow to white.
        v.setBackgroundColor(getResources().getColor(R.color.bright_green));
        showDialog(v);
        // Returning false leaves the long click unconsumed.
        return false;
    }

    private void showDialog(View view) {
        // The popup is built once and reused for every row. Its delete label starts the
        // verification whose OK result reaches UnbindOneRequestAdmin.
        if (mPopupWindow == null) {
            final View popView = LayoutInflater.from(this).inflate(R.layout.layout_long_click_dialog, null);
            mTvDelete = (TextView) popView.findViewById(R.id.tv_delete);
            mTvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdminFragment.verify(WeiXinBindListActivity.this, REQUEST_UNBIND_VERIFY);
                }
            });
            mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.setOutsideTouchable(true);
            // With a background drawable set, the outside-touchable flag lets a touch outside the
            // popup close it.
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        // An open popup is closed first, so it can be shown again anchored to the newly pressed
        // row.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        // Fallback size while the popup content has not been measured yet
        int height = mTvDelete.getHeight() == 0 ? 100 : mTvDelete.getHeight();
        int width = mTvDelete.getWidth() == 0 ? 212 : mTvDelete.getWidth();
        // showAsDropDown offsets from the anchor's bottom-left corner. x centres the popup
        // horizontally, and y lifts it by the row height plus its own height, so it sits just
        // above the row. For a row 1080 by 150 with the fallback 212 by 100, x = 434 and y = -250.
        int x = (view.getWidth() - width) / 2;
        int y = -view.getHeight() - height;
        mPopupWindow.showAsDropDown(view, x, y);
        // The listener is set again on every show. It resets whichever row mPressedRow holds when
        // the popup closes.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mPressedRow.setBackgroundColor(getResources().getColor(R.color.common_white));
            }
        });

    }
}
