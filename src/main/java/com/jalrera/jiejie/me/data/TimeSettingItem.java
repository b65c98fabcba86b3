/*
 * A labelled group of time slots plus a hide flag, parceled as the label, then the slot list, then
 * the flag as a single byte.
 */
package com.jalrera.jiejie.me.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrera.library.json.JsonInterface;

import java.util.ArrayList;

/**
 * 游玩设定时间段数据
 */
public class TimeSettingItem implements JsonInterface,Parcelable {
    public String Label;  //星期合计
    public ArrayList<TimeItem> List;  //时间段数据列表
    public boolean hide;

    public TimeSettingItem() {
    }

    protected TimeSettingItem(Parcel in) {
        this.Label = in.readString();
        // Each TimeItem is rebuilt with TimeItem.CREATOR; a null list round-trips as null.
        this.List = in.createTypedArrayList(TimeItem.CREATOR);
        // Any nonzero byte reads as true, and writeToParcel only ever writes 1 or 0.
        this.hide = in.readByte() != 0;
    }

    public static final Creator<TimeSettingItem> CREATOR = new Creator<TimeSettingItem>() {
        @Override
        public TimeSettingItem createFromParcel(Parcel source) {
            return new TimeSettingItem(source);
        }

        @Override
        public TimeSettingItem[] newArray(int size) {
            return new TimeSettingItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Label);
        dest.writeTypedList(this.List);
        dest.writeByte(this.hide ? (byte) 1 : (byte) 0);
    }
}
