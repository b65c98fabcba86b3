package com.jalrera.jiejie.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrera.library.json.JsonInterface;

/**
 * A game's tag. toString gives the label, which GameData joins for display.
 */
public class TagData implements JsonInterface, Parcelable {
    public String Id;
    public String Name;

    public TagData() {
    }

    protected TagData(Parcel in) {
        Id = in.readString();
        Name = in.readString();
    }

    @Override
    public String toString() {
        return Name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Id);
        dest.writeString(Name);
    }

    public static final Creator<TagData> CREATOR = new Creator<TagData>() {
        @Override
        public TagData createFromParcel(Parcel source) {
            return new TagData(source);
        }

        @Override
        public TagData[] newArray(int size) {
            return new TagData[size];
        }
    };
}
