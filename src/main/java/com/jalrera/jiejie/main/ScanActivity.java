/*
 * Shows a screen, opened once, that sends the device's installed package names to a server, lists
 * the games it returns in a grid, and lets the user pick which ones to download. onCreate wires up
 * the grid, marks the screen as shown and starts the scan. The request callback then either fills
 * mGameList and enables the download and cancel buttons, or shows the failure view with a skip
 * button. The grid adapter, the tap toggle and the download loop all work on mGameList, and each
 * game's active flag is its selection. Leaving through finish() also hands off to
 * GuideActivity.showIfNeed.
 */
package com.jalrera.jiejie.main;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrera.downloads.DownloadManager;
import com.jalrera.jiejie.GuideActivity;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.JieJieCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.dialog.DialogUtil;
import com.jalrera.jiejie.game.data.GameScanResultData;
import com.jalrera.library.DLog;
import com.jalrera.library.ViewById;
import com.jalrera.library.task.http.HttpTaskData;
import com.jalrera.library.task.http.HttpUtil;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.util.PfUtil;

import java.util.ArrayList;

public class ScanActivity extends JieJieActivity {
    /**
     * Preference key whose true value means the scan screen has already been opened once; onCreate
     * writes it.
     */
    private static final String SCAN_ACTIVITY_HAS_SHOWN = "SCAN_ACTIVITY_HAS_SHOWN";
    /**
     * Starts this activity only while the flag is still false and reports whether it did, so the
     * caller can tell whether the scan screen took over; after the first onCreate it returns false
     * without starting anything.
     */
    public static boolean showIfNeed(Context context) {
        DLog.log("PfUtil.getInstance().getBoolean(SCAN_ACTIVITY_HAS_SHOWN, false) = " + PfUtil.getInstance().getBoolean(SCAN_ACTIVITY_HAS_SHOWN, false));
        if (!PfUtil.getInstance().getBoolean(SCAN_ACTIVITY_HAS_SHOWN, false)) {
            IntentUtil.startActivity(context, ScanActivity.class);
            return true;
        }
        return false;
    }

    @ViewById(R.id.scan_failed)
    private View mScanFailed;
    @ViewById(R.id.scan_result)
    private View mScanResultView;
    @ViewById(R.id.tv_title)
    private TextView mTvTitle;
    @ViewById(R.id.gridView)
    private GridView mGridView;
    @ViewById(R.id.btn_download)
    private Button mBtnDownload;
    @ViewById(R.id.btn_cancel)
    private Button mBtnCancel;
    @ViewById(R.id.btn_skip)
    private Button mBtnSkip;
    private JieJieDownloadManager mDownloadManager;
    /**
     * Selection model shared by the adapter, the tap toggle and the download loop; it starts
     * empty, so the grid shows nothing until the scan succeeds, and success replaces the list
     * object itself.
     */
    private ArrayList<GameData> mGameList = new ArrayList<>();
    LayoutInflater mLayoutInflater;

    MyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        mDownloadManager = new JieJieDownloadManager(this);
        mLayoutInflater = getLayoutInflater();
        // The adapter reads the mGameList field on every call rather than the list passed here,
        // which is why replacing the field in success and then calling notifyDataSetChanged shows
        // the new games.
        mAdapter = new MyAdapter(this, mGameList);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DLog.log("OnItemClick");
                GameData data = mGameList.get(position);
                // Flips the game's active flag, which both picks the check icon in getView and
                // decides whether the download loop queues that game.
                if (data.active) {
                    data.active = false;
                } else {
                    data.active = true;
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        // The flag is written when the screen is created, before any scan result arrives, so even
        // a failed or abandoned scan stops showIfNeed from launching it again.
        PfUtil.getInstance().putBoolean(SCAN_ACTIVITY_HAS_SHOWN, true);
        scan();
    }

    /**
     * Builds a Device/scanGame request carrying every installed package name and starts it as an
     * HTTP task; the outcome arrives in the callback's success or failed method.
     */
    private void scan() {
        JieJieParams params = new JieJieParams("Device", "scanGame");
        ArrayList<String> packageList = new ArrayList<>();
        for (String packageName : JieJieApplication.app().getInstalledPackages()) {
            packageList.add(packageName);
        }
        // Package names travel as one comma-separated value, so two packages com.a and com.b
        // become "com.a,com.b".
        params.put("PackageName", TextUtils.join(",", packageList));
        HttpTaskData taskData = HttpUtil.createHttpTaskData(
                this, "https://api.gamebox-service.example/", params, new JieJieCallback<GameScanResultData>() {
                    @Override
                    public void previewCache(GameScanResultData resultData) {

                    }

                    @Override
                    public void success(GameScanResultData resultData, @Nullable String info) {
                        mScanResultView.setVisibility(View.VISIBLE);
                        mTvTitle.setText(resultData.Title);
                        // Swaps in the server's list, which the adapter picks up through the
                        // field; whatever active value each entry arrives with is its starting
                        // selection.
                        mGameList = resultData.List;
                        mAdapter.notifyDataSetChanged();
                        mBtnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                        mBtnDownload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The download loop is handed to DialogUtil.runOnWifiOrAlert as a
                                // Runnable, so queuing and closing happen only when that helper
                                // runs it.
                                DialogUtil.runOnWifiOrAlert(v.getContext(), new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only games still selected are queued; if none are,
                                        // nothing is downloaded and the screen still closes.
                                        for (GameData data : mGameList) {
                                            if (data.active) {
                                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(data.ApkUrl));
                                                request.setTitle(data.GameTitle);
                                                request.setIcon(data.GameIconUrl);
                                                request.setExtraId(data.GamePackageName);
                                                // Each APK is saved under the app's external files
                                                // Downloads directory with the sub-path jiejie, and
                                                // the package name is attached as the request's
                                                // extra id.
                                                request.setDestinationInExternalFilesDir(ScanActivity.this,
                                                        Environment.DIRECTORY_DOWNLOADS, "jiejie");
                                                mDownloadManager.startDownload(request);
                                            }

                                        }
                                        finish();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void failed(@Nullable GameScanResultData resultData,
                                       int httpStatus, int code, @Nullable String info, @Nullable Throwable e) {
                        super.failed(resultData, httpStatus, code, info, e);
                        // On failure the result view is hidden and the failure view is shown along
                        // with a skip button, which only closes the screen.
                        mScanResultView.setVisibility(View.GONE);
                        mScanFailed.setVisibility(View.VISIBLE);
                        mBtnSkip.setVisibility(View.VISIBLE);
                        mBtnSkip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                    }
                }
        );
        getTaskStarter().startTask(taskData);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition when this screen is left.
        overridePendingTransition(0, 0);
    }

    /**
     * Grid adapter over the outer mGameList; it uses the activity's inflater and loads images
     * through Glide with the activity, so it needs a live ScanActivity instance around it.
     */
    public class MyAdapter extends BaseAdapter {

        private Context mContext;

        public MyAdapter(Context mContext, ArrayList<GameData> data) {
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return mGameList.size();
        }

        @Override
        public Object getItem(int position) {
            return mGameList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            GameData data = mGameList.get(position);
            // View-holder recycling: a new cell is inflated and its child views are cached in its
            // tag only when no recycled view is offered; otherwise the cached holder is reused and
            // all three views are rebound.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_of_scan_game_result, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.iv_check);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.textView.setText(data.GameTitle);
            // Both branches set the icon, so a recycled cell never keeps the previous game's check
            // state.
            if (data.active) {
                viewHolder.checkBox.setImageResource(R.drawable.ic_choose);
            } else {
                viewHolder.checkBox.setImageResource(R.drawable.ic_no_choose);
            }

            // The placeholder shows until the icon URL has loaded, and loading into the recycled
            // ImageView replaces any earlier Glide request for that view.
            Glide.with(ScanActivity.this)
                    .load(data.GameIconUrl)
                    .placeholder(R.drawable.img_default_square)
                    .into(viewHolder.icon);

            return convertView;
        }

        private class ViewHolder {
            TextView textView;
            ImageView icon;
            ImageView checkBox;
        }
    }

    @Override
    public void finish() {
        super.finish();
        GuideActivity.showIfNeed(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
