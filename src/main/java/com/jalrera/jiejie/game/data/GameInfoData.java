/*
 * Extends GameData with detail-page fields (collect flag, update time, manufacturer, cover list,
 * similar and popular games). showContent fills a detail view on top of the base class binding,
 * and the Parcel code writes and reads those extra fields after the base class fields.
 */
package com.jalrera.jiejie.game.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrera.jiejie.R;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.library.util.ManifestMetaDataUtil;
import com.jalrera.library.util.Utility;

import java.util.ArrayList;

public class GameInfoData extends GameData {
    public boolean IsCollect;
    public String UpdateTime;
    public String OtherInfo;
    public String Manufacturer;

    public ArrayList<UrlData> CoverList;
    public ArrayList<GameData> SimilarGames;
    public ArrayList<GameData> PopularGames;


    @Override
    public void showContent(@Nullable Fragment fragment, @NonNull View view) {
        super.showContent(fragment, view);

        Context context = view.getContext();

        // Looked up here but filled last; like size and the stars it is skipped when the layout
        // has no such view.
        TextView version = (TextView) view.findViewById(R.id.version);

        TextView size = (TextView) view.findViewById(R.id.size);
        if (size != null) {
            size.setText(GameSize);
        }

        TextView desc = (TextView) view.findViewById(R.id.desc);
        // No null check here, so every layout passed to showContent must contain R.id.desc.
        desc.setText(GameDesc);


        // Star i is filled when i < star: GameStars "3" fills star1 to star3 and leaves star4 and
        // star5 empty, a value of 5 or more fills all five, and 0 or less fills none.
        int star = Utility.stringToInt(GameStars);
        int[] resIds = new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
        for (int i = 0; i < resIds.length; i++) {
            ImageView imageView = (ImageView) view.findViewById(resIds[i]);
            if (imageView != null) {
                imageView.setImageResource(i < star ? R.drawable.star_fill : R.drawable.star_empty);
            }
        }

        if (version != null) {
            // The installed version of GamePackageName on this device is shown next to the
            // server's VersionName in one HTML-formatted string.
            String versionName = ManifestMetaDataUtil.getVersionName(context, GamePackageName);
            version.setText(Html.fromHtml(context.getString(R.string.version_name_update,
                    versionName, VersionName)));
        }
    }

    public GameInfoData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly: base fields, then
        // Manufacturer, UpdateTime, IsCollect, OtherInfo and the three lists.
        super.writeToParcel(dest, flags);
        dest.writeString(this.Manufacturer);
        dest.writeString(this.UpdateTime);
        // The boolean is stored as one byte, 1 or 0, and read back as true for any nonzero byte.
        dest.writeByte(this.IsCollect ? (byte) 1 : (byte) 0);
        dest.writeString(this.OtherInfo);
        dest.writeList(this.CoverList);
        dest.writeList(this.SimilarGames);
        dest.writeList(this.PopularGames);
    }

    protected GameInfoData(Parcel in) {
        super(in);
        this.Manufacturer = in.readString();
        this.UpdateTime = in.readString();
        this.IsCollect = in.readByte() != 0;
        this.OtherInfo = in.readString();
        // Each list is created before readList fills it, and the element class loader lets UrlData
        // and GameData items be rebuilt.
        this.CoverList = new ArrayList<>();
        in.readList(this.CoverList, UrlData.class.getClassLoader());
        this.SimilarGames = new ArrayList<>();
        in.readList(this.SimilarGames, GameData.class.getClassLoader());
        this.PopularGames = new ArrayList<>();
        in.readList(this.PopularGames, GameData.class.getClassLoader());
    }

    /**
     * Required by Parcelable to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<GameInfoData> CREATOR = new Parcelable.Creator<GameInfoData>() {
        @Override
        public GameInfoData createFromParcel(Parcel source) {
            return new GameInfoData(source);
        }

        @Override
        public GameInfoData[] newArray(int size) {
            return new GameInfoData[size];
        }
    };
}
