/*
 * A one-time screen that guides installing a bundled game. The game's details come from a JSON
 * asset, and the page starts that download, shows its icon, name and progress, and ignores the
 * back key. shouldShow decides whether to open the page, using a stored flag plus the installed
 * version. While started, the page polls the download status and finishes, marking itself shown,
 * once the game proves installed or the download succeeds. The background-download button leaves
 * early and opens the main screen.
 */
package com.jalrera.jiejie.download;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieDownloadCallback;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.DownloadItem;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.game.data.GameInfoData;
import com.jalrera.jiejie.main.MainActivity;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonUtil;
import com.jalrera.library.util.FileUtil;
import com.jalrera.library.util.IntentUtil;
import com.jalrera.library.util.ManifestMetaDataUtil;
import com.jalrera.library.util.PfUtil;
import com.jalrera.library.util.Utility;
import com.jalrera.library.widget.DonutProgress;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 引导下载
 *
 */
public class AppDownloadActivity extends JieJieActivity {

    private static final String DOWNLOAD_INFO = "download_info";
    private static final String DOWNLOAD_ICON = "download_icon";
    private static final String DOWNLOAD_SPLASH = "download_splash";
    /**
     * Preference key. Once it is true, shouldShow returns false from then on.
     */
    private static final String HAS_SHOWN_APP_DOWNLOAD_PAGE = "HAS_SHOWN_APP_DOWNLOAD_PAGE";

    @ViewById(R.id.icon)
    private ImageView mIconView;
    @ViewById(R.id.name)
    private TextView mNameView;
    @ViewById(R.id.progress_bar)
    private DonutProgress mProgressbar;
    @ViewById(R.id.current_total)
    private TextView mCurrentTotalView;
    @ViewById(R.id.background_download)
    private View mBackgroundDownloadButton;

    @SaveState
    private GameInfoData mData;
    private JieJieDownloadManager mJieJieDownloadManager;

    /**
     * Returns true only when the flag is unset, the asset parses with a package name, and the
     * installed version code is below the required one. For example, installed 3 against required
     * 5 gives true. Installed 5 against 5 sets the flag, shows a toast and returns false. An
     * unreadable asset returns false and leaves the flag unset.
     */
    public static boolean shouldShow(Context context) {
        boolean result = false;

        if (!PfUtil.getInstance().getBoolean(HAS_SHOWN_APP_DOWNLOAD_PAGE, false)) {
            GameInfoData data = getGameInfoData(context);
            if (data != null && !TextUtils.isEmpty(data.GamePackageName)) {
                if (ManifestMetaDataUtil.getVersionCode(context, data.GamePackageName) >= data.VersionCode) {
                    PfUtil.getInstance().putBoolean(HAS_SHOWN_APP_DOWNLOAD_PAGE, true);
                    Toast.makeText(context, context.getString(R.string.installed_app_already, data.GameTitle), Toast.LENGTH_SHORT).show();
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    public static void show(Context context) {
        IntentUtil.startActivity(context, AppDownloadActivity.class);
    }

    /**
     * Parses the JSON asset into a GameInfoData and returns null when the asset cannot be opened
     * or read.
     */
    private static GameInfoData getGameInfoData(Context context) {
        GameInfoData data = null;

        try {
            String content = Utility.streamToString(context.getAssets().open(DOWNLOAD_INFO));
            data = JsonUtil.jsonStringToObject(content, GameInfoData.class);
        } catch (IOException e) {
        }

        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        setContentView(R.layout.activity_app_download);

        mJieJieDownloadManager = new JieJieDownloadManager(this);

        InputStream inputStream = null;
        // Records whether the bundled icon asset was decoded, so the network icon is loaded only
        // as a fallback.
        boolean hasBitmap = false;
        try {
            inputStream = getAssets().open(DOWNLOAD_ICON);
            if (inputStream != null) {
                mIconView.setImageBitmap(BitmapFactory.decodeStream(inputStream));
                hasBitmap = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utility.close(inputStream);
        }

        mBackgroundDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the page shown before leaving so it does not reappear. This handler does
                // not stop the download.
                PfUtil.getInstance().putBoolean(HAS_SHOWN_APP_DOWNLOAD_PAGE, true);
                AppDownloadActivity.this.finish();
                MainActivity.show(v.getContext());
            }
        });

        // The info is loaded and the download started only while mData is still null, so a
        // non-null mData skips both steps.
        if (mData == null) {
            mData = getGameInfoData(this);
            mData.download(this, mJieJieDownloadManager);

            if (!hasBitmap) {
                Glide.with(this).load(mData.GameIconUrl).placeholder(R.drawable.img_default_square).into(mIconView);
            }

            mNameView.setText(getString(R.string.speed_up_name, mData.GameTitle));
        }
    }

    @Override
    public void onBackPressed() {
        // nothing
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling runs from onStart to onStop, so no updates arrive while the page is not visible.
        startPollingQuery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPollingQuery();
    }

    private void startPollingQuery() {
        mJieJieDownloadManager.startPollingQuery(getInnerHandler(), getTaskStarter(), new JieJieDownloadCallback() {
            @Override
            public void handleDownloadList(List<DownloadItem> list) {
                // The size text and progress are refreshed only when copyDownloadItemList returns
                // true for the latest list.
                if (mData.copyDownloadItemList(list)) {
                    mCurrentTotalView.setText(String.format("%s/%s",
                            FileUtil.getSizeString(mData.current),
                            FileUtil.getSizeString(mData.total)));
                    mProgressbar.setProgress(mData.getProgress());

                    // A status of STATUS_UNDOWNLOAD_INSTALLED or STATUS_SUCCESSFUL closes the page
                    // and marks it shown, so it will not appear again.
                    if (mData.status == GameData.STATUS_UNDOWNLOAD_INSTALLED || mData.status == DownloadManager.STATUS_SUCCESSFUL) {
                        PfUtil.getInstance().putBoolean(HAS_SHOWN_APP_DOWNLOAD_PAGE, true);
                        finish();
                    }
                }
            }
        });
    }

    private void stopPollingQuery() {
        mJieJieDownloadManager.stopPollingQuery(getInnerHandler(), getTaskStarter());
    }
}
