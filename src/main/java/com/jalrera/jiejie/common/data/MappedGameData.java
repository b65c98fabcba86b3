/*
 * Extends GameData to also track whether the package named by OriginPackageName is still
 * installed. A refresh runs the parent's check and then looks up that package. showDownloadStatus
 * adds an uninstall_old control shown only when the new game is installed and the origin package
 * is still present. Its two extra fields travel after the parent's in the parcel.
 */
package com.jalrera.jiejie.common.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.R;

public class MappedGameData extends GameData{
    public static final int OLD_PACKAGE_EXIST = 0;
    public static final int OLD_PACKAGE_NOT_EXIST = 1;

    public String OriginPackageName;
    public int OriginPackageStatus=OLD_PACKAGE_EXIST;

    public MappedGameData(){
        // Starts as installed instead of the parent's uninstalled default.
        status=STATUS_UNDOWNLOAD_INSTALLED;
    }

    @Override
    public void showDownloadStatus(@NonNull View view) {
        super.showDownloadStatus(view);
        View uninstallOld = view.findViewById(R.id.uninstall_old);
        uninstallOld.setVisibility(status==STATUS_UNDOWNLOAD_INSTALLED && OriginPackageStatus==OLD_PACKAGE_EXIST ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean copyDownloadItemInfo(@Nullable DownloadItem item) {
        boolean ret = super.copyDownloadItemInfo(item);
        int preStatus = OriginPackageStatus;
        OriginPackageStatus = JieJieApplication.app().isAppInstalled(OriginPackageName) ? OLD_PACKAGE_EXIST : OLD_PACKAGE_NOT_EXIST;
        // Reports a change if either the parent's state or the origin package's presence changed.
        return ret || preStatus!=OriginPackageStatus;
    }

    /*
   Implementation of Parcelable
    */
    protected MappedGameData(Parcel in) {
        super(in);
        // Read after all parent fields, in the same order writeToParcel appends them.
        OriginPackageName = in.readString();
        OriginPackageStatus = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(OriginPackageName);
        dest.writeInt(OriginPackageStatus);
    }

    /**
     * Shadows GameData.CREATOR so unparceling through this class rebuilds a MappedGameData with
     * its extra fields.
     */
    public static final Parcelable.Creator<MappedGameData> CREATOR = new Parcelable.Creator<MappedGameData>() {
        @Override
        public MappedGameData createFromParcel(Parcel in) {
            return new MappedGameData(in);
        }

        @Override
        public MappedGameData[] newArray(int size) {
            return new MappedGameData[size];
        }
    };
}
