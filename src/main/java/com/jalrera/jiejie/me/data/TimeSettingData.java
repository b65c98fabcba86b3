/*
 * Play-limit settings made of a per-session minute limit, a daily hour limit and a list of
 * time-period groups, carried as a Parcelable. Both limits start at -1 until assigned.
 * writeToParcel and the Parcel constructor must keep the same field order: two ints, then the
 * typed list.
 */
package com.jalrera.jiejie.me.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrera.library.json.JsonInterface;

import java.util.List;

/**
 * 游玩设定数据列表
 */
public class TimeSettingData implements JsonInterface, Parcelable {
    public int EachTimeMinutes = -1;  //单次可玩时长
    public int TotalTimeHours = -1;   //今日可玩时长
    public List<TimeSettingItem> List;  //游玩设定时间段数据

    public TimeSettingData() {
    }

    protected TimeSettingData(Parcel in) {
        this.EachTimeMinutes = in.readInt();
        this.TotalTimeHours = in.readInt();
        // createTypedArrayList rebuilds each TimeSettingItem through its CREATOR, and a list
        // written as null comes back as null.
        this.List = in.createTypedArrayList(TimeSettingItem.CREATOR);
    }

    public static final Creator<TimeSettingData> CREATOR = new Creator<TimeSettingData>() {
        @Override
        public TimeSettingData createFromParcel(Parcel source) {
            return new TimeSettingData(source);
        }

        @Override
        public TimeSettingData[] newArray(int size) {
            return new TimeSettingData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.EachTimeMinutes);
        dest.writeInt(this.TotalTimeHours);
        dest.writeTypedList(this.List);
    }
}
