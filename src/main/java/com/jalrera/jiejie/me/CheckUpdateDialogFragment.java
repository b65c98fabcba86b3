/*
 * Shows an update prompt with the new version name and its change log. Tapping update downloads
 * the new APK through the app's download manager and closes the prompt. The caller passes the
 * update details as a parcelable under the key AppUpdateData in the arguments bundle.
 */
package com.jalrera.jiejie.me;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.downloads.DownloadManager;
import com.jalrera.jiejie.JieJieDialogFragment;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.me.data.AppUpdateData;
import com.jalrera.library.ViewById;

public class CheckUpdateDialogFragment extends JieJieDialogFragment implements View.OnClickListener{
    @ViewById(R.id.check_update_version)
    private TextView mCheckVersion;
    @ViewById(R.id.check_update_info)
    private TextView mCheckinfo;

    @ViewById(R.id.two_image_out)
    private TextView mUpdateButton;

    private AppUpdateData appUpdateData;
    /**
     * Removing an earlier instance with the same tag in the same transaction keeps at most one
     * prompt on screen.
     */
    public static void show(FragmentManager fragmentManager, Bundle args) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        String tag = CheckUpdateDialogFragment.class.getName();
        Fragment prev = fragmentManager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }

        CheckUpdateDialogFragment f = new CheckUpdateDialogFragment();
        f.setArguments(args);
        f.show(ft, tag);
    }


    /**
     * Fragments need a public no-argument constructor so the system can recreate them, which is
     * why data arrives through setArguments instead.
     */
    public CheckUpdateDialogFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        setStyle(STYLE_NO_FRAME, R.style.Theme_JieJie_Dialog);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_check_update, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments must be set and must hold the AppUpdateData parcelable, because the next lines
        // read its fields without a null check.
        appUpdateData = getArguments().getParcelable("AppUpdateData");
        mCheckVersion.setText(appUpdateData.VersionName);
        mCheckinfo.setText(appUpdateData.UpdateLog);
        mUpdateButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.two_image_out: //更新
                //使用downloadManager 进行更新版本
                final DownloadManager.Request request =
                        new DownloadManager.Request(Uri.parse(appUpdateData.ApkUrl));
                // The request uses the app name as its title and the package name as its extra id.
                // It saves the file as "self" in the app's external Downloads folder.
                request.setTitle(getString(R.string.app_name));
                request.setExtraId(getActivity().getPackageName());

                request.setDestinationInExternalFilesDir(view.getContext(), Environment.DIRECTORY_DOWNLOADS, "self");
                new JieJieDownloadManager(view.getContext()).startDownload(request);
                // The prompt closes right after the download is started, so download progress is
                // not shown here.
                dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
