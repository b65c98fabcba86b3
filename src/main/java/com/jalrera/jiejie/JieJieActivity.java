/*
 * Reports each lifecycle callback, new intent and activity result to Statistic right after the
 * superclass has handled it, so every subclass is logged without code of its own.
 */
package com.jalrera.jiejie;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.jalrera.jiejie.statistic.Statistic;
import com.jalrera.library.RootActivity;

/**
 * Base of the app's activities: RootActivity plus the usage log of every lifecycle event.
 */
public abstract class JieJieActivity extends RootActivity {
    /**
     * Subclasses overriding any of these methods must call super, or that event is no longer
     * logged.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Statistic.onCreate(this, getIntent(), null, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Statistic.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Statistic.onReStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Statistic.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        Statistic.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Statistic.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Statistic.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Statistic.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Statistic.onActivityForResult(this, requestCode, resultCode, data);
    }
}
