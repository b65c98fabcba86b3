/*
 * Starts an activity by class, optionally with extras, from any kind of Context.
 */
package com.jalrera.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

public final class IntentUtil {
    private IntentUtil() {
    }

    public static void startActivity(Context context, Class<? extends Activity> cls) {
        // Passes no extras.
        startActivity(context, cls, null);
    }

    /** A context that is not an activity starts it in a new task. */
    public static void startActivity(Context context, Class<? extends Activity> cls, @Nullable Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
