/*
 * Confirmation dialog that asks the user to remove an installed app, identified by the packageName
 * argument. show() creates the dialog with that Bundle, and onViewCreated fills the inflated
 * layout with the prompt texts. The confirm button starts the uninstall through AppUtil, and
 * either button dismisses the dialog.
 */
package com.jalrera.jiejie;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrera.library.ViewById;
import com.jalrera.library.util.AppUtil;

/**
 * 提示移除应用的弹窗
 */
public class UninstalledDialogFragment extends JieJieDialogFragment implements View.OnClickListener {

    private String mAppPackageName;//包名

    @ViewById(R.id.tv_title)
    private TextView mTvTitle;
    @ViewById(R.id.tv_content)
    private TextView mTvContent;
    @ViewById(R.id.tv_download)
    private TextView mTvDownload;
    @ViewById(R.id.tv_cancel)
    private TextView mTvCancel;

    /**
     * Removes any dialog already shown under the class-name tag in the same transaction, so
     * repeated calls replace the dialog rather than stack another one.
     */
    public static void show(FragmentManager manager, Bundle bundle) {
        FragmentTransaction ft = manager.beginTransaction();
        String tag = UninstalledDialogFragment.class.getName();
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }

        UninstalledDialogFragment fragment = new UninstalledDialogFragment();
        fragment.setArguments(bundle);
        fragment.show(ft, tag);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless style, so the inflated layout supplies the whole look of the dialog.
        setStyle(STYLE_NO_FRAME, R.style.Theme_JieJie_Dialog);
    }


    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_of_app_confirm_logout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        // Arguments must be set, as show() does; a fragment created without them fails here.
        mAppPackageName = bundle.getString("packageName");

        mTvTitle.setText(getString(R.string.prompt));

        mTvContent.setText(getString(R.string.uninstalled_apk_string));

        // The confirm button keeps the tv_download id but gets the removal label here, which
        // overrides the layout's text.
        mTvDownload.setText("去移除");
        mTvDownload.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_download:
                // Dismisses right after starting the uninstall; the dialog does not wait for the
                // result.
                AppUtil.uninstallApp(getContext(), mAppPackageName);
                dismiss();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }

}
