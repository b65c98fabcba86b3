package com.jalrera.library.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public final class PermissionUtil {
    private PermissionUtil() {
    }

    /**
     * True when the permission is granted; otherwise asks for it (showing the rationale when the
     * user refused before) and the answer reaches onRequestPermissionsResult with requestCode.
     */
    public static boolean requestPermissionIfNeed(Activity activity, String permission, String rationale,
                                                  int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
