/*
 * Holds the reply to the update check, with update entries as GameInfoData and suggestions as
 * GameData. It is filled through JsonInterface and kept across activity recreation through
 * Parcelable.
 */
package com.jalrera.jiejie.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.game.data.GameInfoData;
import com.jalrera.library.json.JsonInterface;

import java.util.List;

public class UpdateListData implements JsonInterface, Parcelable {
    public List<GameInfoData> UpdateList;
    public List<GameData> SuggestList;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.UpdateList);
        dest.writeTypedList(this.SuggestList);
    }

    public UpdateListData() {
    }

    /**
     * Reads the lists in the order writeToParcel wrote them, UpdateList then SuggestList, each
     * with its own type's CREATOR; changing one order without the other would break restoring.
     */
    protected UpdateListData(Parcel in) {
        this.UpdateList = in.createTypedArrayList(GameInfoData.CREATOR);
        this.SuggestList = in.createTypedArrayList(GameData.CREATOR);
    }

    public static final Parcelable.Creator<UpdateListData> CREATOR = new Parcelable.Creator<UpdateListData>() {
        @Override
        public UpdateListData createFromParcel(Parcel source) {
            return new UpdateListData(source);
        }

        @Override
        public UpdateListData[] newArray(int size) {
            return new UpdateListData[size];
        }
    };
}
