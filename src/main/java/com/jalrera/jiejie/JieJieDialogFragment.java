/*
 * Wraps AppCompatDialogFragment so dialog subclasses get the same annotation-driven plumbing as
 * other screens. The Injector restores SaveState fields in onCreate, binds ViewById fields in
 * onViewCreated, saves them in onSaveInstanceState and routes RESULT_OK activity results to
 * annotated methods. A TaskStarter is created on first use and all its tasks are stopped in
 * onDestroy. Subclasses must call super first in the lifecycle overrides for these steps to
 * happen, and they supply their layout through onCreateContentView.
 */
package com.jalrera.jiejie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrera.library.Injector;
import com.jalrera.library.task.TaskStarter;

/**
 * A dialog fragment with RootFragment's features: the content view comes from
 * onCreateContentView, ViewById fields are bound before the subclass's onViewCreated body,
 * SaveState fields are kept and HandleActivityResultOK methods receive results.
 */
public abstract class JieJieDialogFragment extends AppCompatDialogFragment {
    /**
     * Created lazily by getTaskStarter, so a dialog that never starts a task never builds one;
     * null until then.
     */
    private TaskStarter mTaskStarter;

    @Nullable
    public abstract View onCreateContentView(LayoutInflater inflater, @Nullable ViewGroup container,
                                             @Nullable Bundle savedInstanceState);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Restoring after super means the fields are filled before any subclass code that runs
        // after its own super.onCreate call.
        super.onCreate(savedInstanceState);
        // Null on a first creation, when there is nothing to restore and the fields keep their
        // initial values.
        if (savedInstanceState != null) {
            Injector.restoreState(this, savedInstanceState);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The subclass's view is passed to onViewCreated, where its ViewById fields are bound.
        return onCreateContentView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Binding after super and before returning means a subclass that calls super.onViewCreated
        // first can use its ViewById fields on the next line.
        super.onViewCreated(view, savedInstanceState);
        Injector.injectViews(this, view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // SaveState fields go into the same bundle that onCreate later passes to
        // Injector.restoreState.
        super.onSaveInstanceState(outState);
        Injector.saveState(this, outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped here, so annotated handlers only ever see
        // RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            Injector.dispatchActivityResultOK(this, requestCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Stops only when a starter was created; tasks still running would otherwise deliver
        // results to a destroyed dialog.
        super.onDestroy();
        if (mTaskStarter != null) {
            mTaskStarter.stopAllTasks();
        }
    }

    public TaskStarter getTaskStarter() {
        if (mTaskStarter == null) {
            // The starter is bound to the hosting activity current at first use.
            mTaskStarter = new TaskStarter(getActivity());
        }
        return mTaskStarter;
    }

    public View findViewById(int id) {
        // getView is null before onCreateView and after the view is destroyed, so this returns
        // null then instead of throwing.
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }
}
