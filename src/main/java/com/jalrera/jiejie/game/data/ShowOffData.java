/*
 * Holds the parsed show-off summary (total time, days, title, percent) plus the WeChat share
 * title, description, link and picture. It is also Parcelable, writing and reading the eight
 * strings as a fixed sequence.
 */
package com.jalrera.jiejie.game.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrera.library.json.JsonInterface;

public class ShowOffData implements JsonInterface, Parcelable {
    public String TotalTime;
    public String ManagerDays;
    public String Title;
    public String Percent;

    public String WxShareTitle;
    public String WxShareDesc;
    public String WxShareUrl;
    public String WxSharePicUrl;


    /**
     * The only constructor declared, so instances come from CREATOR or from code in this package
     * or a subclass; the read order must match writeToParcel field for field.
     */
    protected ShowOffData(Parcel in) {
        TotalTime = in.readString();
        ManagerDays = in.readString();
        Title = in.readString();
        Percent = in.readString();
        WxShareTitle = in.readString();
        WxShareDesc = in.readString();
        WxShareUrl = in.readString();
        WxSharePicUrl = in.readString();
    }

    /**
     * Used by Parcel to rebuild a single ShowOffData or an array of them.
     */
    public static final Creator<ShowOffData> CREATOR = new Creator<ShowOffData>() {
        @Override
        public ShowOffData createFromParcel(Parcel in) {
            return new ShowOffData(in);
        }

        @Override
        public ShowOffData[] newArray(int size) {
            return new ShowOffData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the four summary fields first and then the four share fields; adding a field means
     * adding it in the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(TotalTime);
        parcel.writeString(ManagerDays);
        parcel.writeString(Title);
        parcel.writeString(Percent);
        parcel.writeString(WxShareTitle);
        parcel.writeString(WxShareDesc);
        parcel.writeString(WxShareUrl);
        parcel.writeString(WxSharePicUrl);
    }
}
