/*
 * A recommended play-time preset: its ID, title, description and the time-period groups it would
 * apply, plus an activate flag. Because it is Parcelable, the whole preset can be passed in one
 * piece, nested TimeSettingItem and TimeItem objects included. The constructor reads the fields in
 * exactly the order writeToParcel writes them.
 */
package com.jalrera.jiejie.me.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrera.library.json.JsonInterface;

import java.util.List;

/**
 * 游玩设定推荐数据列表
 */
public class TimeSettingSuggestData implements JsonInterface, Parcelable {
    public String RecommendTimeSettingId;  //游玩设定推荐id
    public String Title;    //游玩设定推荐标题
    public String Description;        //游玩设定推荐详情
    public List<TimeSettingItem> ConfigContent; //游玩设定时间段数据列表

    public boolean activate;

    public TimeSettingSuggestData() {
    }

    protected TimeSettingSuggestData(Parcel in) {
        this.RecommendTimeSettingId = in.readString();
        this.Title = in.readString();
        this.Description = in.readString();
        this.ConfigContent = in.createTypedArrayList(TimeSettingItem.CREATOR);
        // The flag is read last, as a byte, to match the 1 or 0 that writeToParcel writes last.
        this.activate = in.readByte() != 0;
    }

    public static final Creator<TimeSettingSuggestData> CREATOR = new Creator<TimeSettingSuggestData>() {
        @Override
        public TimeSettingSuggestData createFromParcel(Parcel source) {
            return new TimeSettingSuggestData(source);
        }

        @Override
        public TimeSettingSuggestData[] newArray(int size) {
            return new TimeSettingSuggestData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.RecommendTimeSettingId);
        dest.writeString(this.Title);
        dest.writeString(this.Description);
        // Each group is written by its own writeToParcel, so that class's reader and writer must
        // agree on order as well.
        dest.writeTypedList(this.ConfigContent);
        dest.writeByte(this.activate ? (byte) 1 : (byte) 0);
    }
}
