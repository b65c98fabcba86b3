/*
 * Holds one cover image URL of a game's detail as JSON data and a Parcelable. The URL is the only
 * field, so writing and reading a Parcel is a single string in the same order, and CREATOR
 * rebuilds instances.
 */
package com.jalrera.jiejie.game.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrera.library.json.JsonInterface;

/**
 * One cover image of a game's detail (GameInfoData.CoverList).
 */
public class UrlData implements JsonInterface, Parcelable {
    public String Url;

    /**
     * The no-argument constructor is used when JSON fills the public field.
     */
    public UrlData() {
    }

    protected UrlData(Parcel in) {
        // Reads the single string in the order writeToParcel writes it.
        Url = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no contents flag is set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Url);
    }

    /**
     * Android finds this static CREATOR field by name to unparcel UrlData values and arrays.
     */
    public static final Creator<UrlData> CREATOR = new Creator<UrlData>() {
        @Override
        public UrlData createFromParcel(Parcel source) {
            return new UrlData(source);
        }

        @Override
        public UrlData[] newArray(int size) {
            return new UrlData[size];
        }
    };
}
