/*
 * Downloads one fixed package on a progress screen that back cannot leave. onCreate builds mData
 * from fixed values when none was restored. It copies the current download list into mData and
 * starts a download only when no existing one was found. Polling between onStart and onStop
 * updates mData, and showData redraws the size text and progress bar and closes the screen once
 * the end state is reached.
 */
package com.jalrera.jiejie.download;

import android.app.DownloadManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.jalrera.library.util.AppUtil;
import com.jalrera.library.util.FileUtil;

import java.util.List;

/**
 * A download screen for one fixed package. It closes when that package is installed, the download
 * succeeds or status becomes STATUS_UNDOWNLOAD_INSTALLED.
 */
public class WeiXinDownloadActivity extends JieJieActivity {
    @SaveState
    private GameInfoData mData;

    @ViewById(R.id.progress_bar)
    private ProgressBar mProgressbar;

    @ViewById(R.id.background_download)
    private View mBackgroundDownloadButton;

    @ViewById(R.id.current_total)
    private TextView mCurrentTotalView;

    private JieJieDownloadManager mJieJieDownloadManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any layout is set, so an installed package closes the screen without
        // drawing it.
        if(AppUtil.isAppInstalled(this, "com.tencent.mm.jalrera")) {
            finish();
            return;
        }
        // Home and up are turned off, and back is ignored, so the background-download button is
        // the way out.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        setContentView(R.layout.activity_weixin_download);
        mJieJieDownloadManager = new JieJieDownloadManager(this);
        mBackgroundDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes first, then opens the main screen, so this screen is not left under it.
                finish();
                MainActivity.show(v.getContext());
            }
        });

        // Fixed values are filled in only when nothing was restored, so a restored item keeps its
        // download fields.
        if(mData == null) {
            mData = new GameInfoData();
            mData.VersionCode = 1041;
            mData.VersionName = "6.5.7";
            mData.GamePackageName = "com.tencent.mm.jalrera";
            mData.GameTitle = "微信（趣游）";
            mData.GameIconUrl = "@2130837695";
            mData.ApkUrl = "https://api.gameapp.example/index.php?do=wechat";
        }

        List<DownloadItem> downloadItems = mJieJieDownloadManager.queryDownloadListNow(null, null);
        // Copying before the check below lets a download that already exists be found by its
        // downloadId.
        mData.copyDownloadItemList(downloadItems);

        // A downloadId of 0 means no existing download was copied, so a new one is started;
        // otherwise the current progress is shown at once.
        if(mData.downloadId == 0) {
            mData.download(this, mJieJieDownloadManager);
        } else {
            showData();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on this screen
    }

    @Override
    protected void onStart() {
        super.onStart();
        startPollingQuery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPollingQuery();
    }

    private void startPollingQuery()
    {
        mJieJieDownloadManager.startPollingQuery(getInnerHandler(), getTaskStarter(), new JieJieDownloadCallback() {
            @Override
            public void handleDownloadList(List<DownloadItem> downloadList) {
                // The screen is redrawn only when the copy reports a change.
                if(mData.copyDownloadItemList(downloadList)) {
                    showData();
                }
            }
        });
    }

    private void stopPollingQuery()
    {
        mJieJieDownloadManager.stopPollingQuery(getInnerHandler(), getTaskStarter());
    }

    private void showData()
    {
        // Shows the downloaded and total sizes as "current/total", each formatted by
        // FileUtil.getSizeString.
        mCurrentTotalView.setText(String.format("%s/%s", FileUtil.getSizeString(mData.current), FileUtil.getSizeString(mData.total)));
        mProgressbar.setProgress(mData.getProgress());
        // Because onCreate also calls showData, a download that had already succeeded when the
        // screen opened closes it at once.
        if(mData.status == GameData.STATUS_UNDOWNLOAD_INSTALLED || mData.status == DownloadManager.STATUS_SUCCESSFUL) {
            finish();
        }
    }
}
