/*
 * One time slot holding two setting IDs and start and end strings, usable both as a JsonInterface
 * type and as a Parcelable. equals and hashCode compare all four fields. Parceling writes and
 * reads the fields in one fixed order, and TimeSettingItem relies on that when it parcels its list
 * of slots.
 */
package com.jalrera.jiejie.me.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalrera.library.json.JsonInterface;

public class TimeItem implements JsonInterface, Parcelable {

    public int TimeSettingDataId;

    public int UserTimeSettingId;

    public String StartTime;

    public String EndTime;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof TimeItem) {
            TimeItem data = (TimeItem) o;
            // TextUtils.equals treats two null strings as equal, so two slots that both lack times
            // still match.
            return data.TimeSettingDataId == TimeSettingDataId &&
                    data.UserTimeSettingId == UserTimeSettingId &&
                    TextUtils.equals(data.StartTime, StartTime) &&
                    TextUtils.equals(data.EndTime, EndTime);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null string contributes 0, in line with equals treating nulls as equal, so equal items
        // always get equal hashes.
        return TimeSettingDataId ^ UserTimeSettingId
                ^ (StartTime == null ? 0 : StartTime.hashCode())
                ^ (EndTime == null ? 0 : EndTime.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.TimeSettingDataId);
        dest.writeInt(this.UserTimeSettingId);
        dest.writeString(this.StartTime);
        dest.writeString(this.EndTime);
    }

    public TimeItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one order without the other puts
     * values into the wrong fields.
     */
    protected TimeItem(Parcel in) {
        this.TimeSettingDataId = in.readInt();
        this.UserTimeSettingId = in.readInt();
        this.StartTime = in.readString();
        this.EndTime = in.readString();
    }

    public static final Parcelable.Creator<TimeItem> CREATOR = new Parcelable.Creator<TimeItem>() {
        @Override
        public TimeItem createFromParcel(Parcel source) {
            return new TimeItem(source);
        }

        @Override
        public TimeItem[] newArray(int size) {
            return new TimeItem[size];
        }
    };
}
