// Stand-in for the Umeng share SDK (not served by any registry): an image to share, by URL or
// drawable resource.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String mUrl;
    private final int mResId;

    public UMImage(Context context, String url) {
        mUrl = url;
        mResId = 0;
    }

    public UMImage(Context context, int resId) {
        mUrl = null;
        mResId = resId;
    }

    @Override
    public String toString() {
        return mUrl != null ? mUrl : "@" + mResId;
    }
}
