package com.jalrera.jiejie.me.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrera.library.json.JsonInterface;

/**
 * 新版本信息 (App/checkUpdate), handed to CheckUpdateDialogFragment as a Parcelable.
 */
public class AppUpdateData implements JsonInterface, Parcelable {
    public String VersionName;
    public String UpdateLog;
    public String ApkUrl;

    public AppUpdateData() {
    }

    protected AppUpdateData(Parcel in) {
        VersionName = in.readString();
        UpdateLog = in.readString();
        ApkUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(VersionName);
        dest.writeString(UpdateLog);
        dest.writeString(ApkUrl);
    }

    public static final Creator<AppUpdateData> CREATOR = new Creator<AppUpdateData>() {
        @Override
        public AppUpdateData createFromParcel(Parcel source) {
            return new AppUpdateData(source);
        }

        @Override
        public AppUpdateData[] newArray(int size) {
            return new AppUpdateData[size];
        }
    };
}
