/*
 * Shows a frameless help dialog whose only button closes it. show first removes any existing
 * fragment with the same tag in the same transaction, so at most one instance is kept under that
 * tag.
 */
package com.jalrera.jiejie.time;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrera.jiejie.JieJieDialogFragment;
import com.jalrera.jiejie.R;

public class TimeSettingHelpDialogFragment extends JieJieDialogFragment {
    public static void show(FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        String tag = TimeSettingHelpDialogFragment.class.getName();
        // An earlier dialog with this tag is removed in the same transaction before the new one is
        // shown.
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        TimeSettingHelpDialogFragment f = new TimeSettingHelpDialogFragment();
        f.show(ft, tag);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog with no frame, styled by the app's dialog theme.
        setStyle(STYLE_NO_FRAME, R.style.Theme_JieJie_Dialog);
    }

    @Nullable
    @Override
    public View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_time_setting_help, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The help layout's button simply closes the dialog.
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
