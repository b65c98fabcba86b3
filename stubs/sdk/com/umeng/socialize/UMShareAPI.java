// Stand-in for the Umeng share SDK (not served by any registry). The real SDK finishes a share in
// the activity result of the platform's app; the stand-in opens no other app, so there is nothing
// to finish.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
