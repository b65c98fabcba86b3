/*
 * Base fragment that reports each lifecycle step to Statistic right after the parent callback
 * runs, so subclasses get the reporting without any code of their own.
 */
package com.jalrera.jiejie;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jalrera.jiejie.statistic.Statistic;
import com.jalrera.library.RootFragment;

public abstract class JieJieFragment extends RootFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creation also reports the fragment's arguments and restored state, with null passed as
        // the second argument.
        Statistic.onCreate(this, null, getArguments(), savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Statistic.onStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Statistic.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        Statistic.onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        Statistic.onStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Statistic.onDestroy(this);
    }
}
