/*
 * Builds HTTP request parameters for the app's API. Each instance carries the v, m and c GET
 * routing values and, unless turned off, a set of user and device fields. The common fields are
 * written in the constructor and again on every refresh, so values such as the login user, sign
 * and network type match the state at refresh time.
 */
package com.jalrera.jiejie;

import android.content.Context;

import com.jalrera.jiejie.user.UserManager;
import com.jalrera.library.task.http.HttpParams;
import com.jalrera.library.util.ManifestMetaDataUtil;
import com.jalrera.library.util.NetUtil;
import com.jalrera.library.util.PhoneInfoUtil;

public class JieJieParams extends HttpParams {
    private boolean mShouldAddCommonParams;

    public JieJieParams(String urlClass, String urlMethod) {
        this(null, urlClass, urlMethod);
    }

    public JieJieParams(HttpParams httpParams) {
        // Copies an existing parameter set without adding m or c routing values.
        this(httpParams, null, null, true);
    }

    public JieJieParams(HttpParams httpParams, String urlClass, String urlMethod) {
        this(httpParams, urlClass, urlMethod, true);
    }

    public JieJieParams(HttpParams httpParams, String urlClass, String urlMethod, boolean shouldAddCommonParams) {
        super(httpParams);

        mShouldAddCommonParams = shouldAddCommonParams;

        // Always written as a GET parameter; m and c are added only when they are non-null.
        put("v", "v1.0.5", Type.GET);
        if (urlClass != null) {
            put("m", urlClass, Type.GET);
        }
        if (urlMethod != null) {
            put("c", urlMethod, Type.GET);
        }
        if (mShouldAddCommonParams) {
            addCommonParams();
        }
    }

    @Override
    public void refresh() {
        // Rewrites the common fields after the base refresh, because the login state or the
        // network may have changed since construction.
        super.refresh();

        if (mShouldAddCommonParams) {
            addCommonParams();
        }
    }

    private void addCommonParams() {
        put("UserId", UserManager.getLoginUserId());
        put("Sign", UserManager.getLoginSign());

        Context context = JieJieApplication.app();

        put("DeviceId", PhoneInfoUtil.getDeviceId(context));
        put("Channel", ManifestMetaDataUtil.getString(context, "UMENG_CHANNEL"));
        put("NetworkType", NetUtil.getNetType(context));
        put("Operator", PhoneInfoUtil.getOperateName(context));
        put("VersionCode", ManifestMetaDataUtil.getVersionCode(context));
        put("VersionName", ManifestMetaDataUtil.getVersionName(context));
        put("Platform", "1");
    }

    @Override
    protected boolean isParamServiceForCacheKey(String key) {
        // Returns false for Channel, NetworkType and Operator, and lets the base class decide for
        // every other key.
        switch (key) {
            case "Channel":
            case "NetworkType":
            case "Operator":
                return false;
            default:
                return super.isParamServiceForCacheKey(key);
        }
    }
}
