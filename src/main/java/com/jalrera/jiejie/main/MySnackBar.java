package com.jalrera.jiejie.main;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.jalrera.jiejie.R;
import com.jalrera.library.task.TaskStarter;

/**
 * Stays up while one-step lock logs in and fetches the devices; its cancel action stops the
 * requests of the given starter.
 */
public class MySnackBar {
    public Snackbar mSnackbar;

    public MySnackBar(View anchor, Context context, final TaskStarter taskStarter) {
        mSnackbar = Snackbar.make(anchor, context.getString(R.string.one_step_lock_preparing), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.snack_bar_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        taskStarter.stopTask(null);
                    }
                });
    }

    public void show() {
        mSnackbar.show();
    }

    public void dismiss() {
        mSnackbar.dismiss();
    }
}
