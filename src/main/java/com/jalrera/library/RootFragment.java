/*
 * Builds its view from the subclass's onCreateContentView and hands that view, saved state and OK
 * activity results to Injector. Visibility is recomputed from three inputs each time one of them
 * changes: resume state, the user-visible hint and the hidden flag. onVisibleChanged fires only
 * when the combined value differs from the last one sent. A TaskStarter and a main-thread Handler
 * are made on first use, and onDestroy tears both down.
 */
package com.jalrera.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrera.library.task.TaskStarter;

/**
 * Base fragment: subclasses give their view in {@link #onCreateContentView}, whose
 * {@link ViewById} fields are then set; {@link SaveState} and {@link HandleActivityResultOK} work
 * as in {@link RootActivity}; {@link #onVisibleChanged} tells when the user really sees it.
 */
public abstract class RootFragment extends Fragment {
    /**
     * Made on first use with the activity attached at that moment.
     */
    private TaskStarter mTaskStarter;
    private Handler mInnerHandler;
    private boolean mResumed;
    /**
     * Last value passed to onVisibleChanged, so a repeat of the same state sends nothing.
     */
    private boolean mVisible;

    @Nullable
    public abstract View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                             @Nullable Bundle savedInstanceState);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring only when the system hands back state leaves a fresh fragment's fields at
        // their initial values.
        if (savedInstanceState != null) {
            Injector.restoreState(this, savedInstanceState);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = onCreateContentView(inflater, container, savedInstanceState);
        // Injection runs after the subclass has built its view and before onCreateView returns it;
        // a null view is passed on as it is.
        Injector.injectViews(this, view);
        return view;
    }

    /**
     * Searches only this fragment's view and returns null while getView is null, for example
     * before onCreateView.
     */
    public View findViewById(int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    public TaskStarter getTaskStarter() {
        if (mTaskStarter == null) {
            mTaskStarter = new TaskStarter(getActivity());
        }
        return mTaskStarter;
    }

    public Handler getInnerHandler() {
        if (mInnerHandler == null) {
            mInnerHandler = new Handler(Looper.getMainLooper());
        }
        return mInnerHandler;
    }

    /**
     * Called when the fragment starts or stops being seen: resumed, the current page and not
     * hidden.
     */
    public void onVisibleChanged(boolean visible) {
    }

    private void updateVisible() {
        // For example, resumed with the hint true but hidden gives false. setUserVisibleHint can
        // arrive before onResume, and mResumed keeps that early hint from counting as visible.
        boolean visible = mResumed && getUserVisibleHint() && !isHidden();
        if (visible != mVisible) {
            mVisible = visible;
            onVisibleChanged(visible);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        updateVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        updateVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateVisible();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateVisible();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Injector.saveState(this, outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reaches Injector; other codes go only to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            Injector.dispatchActivityResultOK(this, requestCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (mTaskStarter != null) {
            mTaskStarter.stopAllTasks();
        }
        if (mInnerHandler != null) {
            // A null token removes every runnable and message posted through getInnerHandler, so
            // none runs after the fragment is destroyed.
            mInnerHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
