/*
 * Hosts a single fragment chosen by Mode inside fragment_container. A caller that passes a mode
 * gets it at once in onCreate. Without one, onResume asks the server whether times are already set
 * and picks editShowDialog on success or edit on failure. changeMode swaps the fragment only when
 * the mode differs, and mMode records the current choice.
 */
package com.jalrera.jiejie.time;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.jalrera.jiejie.JieJieActivity;
import com.jalrera.jiejie.JieJieCallbackNoResult;
import com.jalrera.jiejie.JieJieFragment;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.library.HttpLoadLayout;
import com.jalrera.library.SaveState;
import com.jalrera.library.ViewById;
import com.jalrera.library.json.JsonVoid;
import com.jalrera.library.util.IntentUtil;

/**
 * 锁屏时间管理配置
 */
public class TimeSettingActivity extends JieJieActivity {

    /**
     * Both modes use the same fragment class; changeMode passes the mode name in the fragment's
     * arguments so the fragment can tell them apart.
     */
    public enum Mode {
        edit(TimeSettingEditFragment.class),
        editShowDialog(TimeSettingEditFragment.class);

        Class<? extends JieJieFragment> fragmentClass;

        Mode(Class<? extends JieJieFragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }
    }

    @ViewById(R.id.load_layout)
    private HttpLoadLayout mLoadLayout;
    @ViewById(R.id.fragment_container)
    private ViewGroup mFragmentContainer;

    @SaveState
    private Mode mMode;

    public static void show(Context context) {
        show(context,null);
    }

    public static void show(Context context, Mode mode) {
        // With a null mode no extras are sent, so the screen asks the server for the mode in
        // onResume.
        Bundle args = null;
        if (mode != null) {
            args = new Bundle();
            args.putString("mode",mode.name());
        }
        IntentUtil.startActivity(context, TimeSettingActivity.class,args);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_setting);
        // On recreation the extra is not read again, so the mode does not come from the starting
        // intent a second time.
        if (savedInstanceState == null) {
            String modeName = getIntent().getStringExtra("mode");
            if (modeName != null) {
                changeMode(Mode.valueOf(modeName));
            }
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mMode == null) {
            loadMode();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping tasks here cancels a pending loadMode. Because mMode is still null, onResume
        // starts the request again.
        getTaskStarter().stopTask(null);
    }

    private void loadMode() {
        JieJieParams params = new JieJieParams("Time", "alreadySet");
        getTaskStarter().startTask("https://api.sample-host.example/", params, new JieJieCallbackNoResult() {
            @Override
            public void success(JsonVoid resultData, @Nullable String info) {
                super.success(resultData, info);
                changeMode(Mode.editShowDialog);
            }

            @Override
            public void failed(@Nullable JsonVoid resultData, int httpStatus, int code, @Nullable String info, @Nullable Throwable throwable) {
                super.failed(resultData, httpStatus, code, info, throwable);
                changeMode(Mode.edit);
            }

        });
    }

    public void changeMode(Mode mode) {
        // Calling with the current mode does nothing, so an answer from loadMode cannot replace a
        // fragment already showing that mode.
        if (mode != mMode) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Bundle args = new Bundle();
            args.putString("mode",mode.name());
            Fragment fragment = Fragment.instantiate(this, mode.fragmentClass.getName(), args);
            ft.replace(R.id.fragment_container,fragment);
            ft.commit();
            mMode = mode;
        }

    }


}
