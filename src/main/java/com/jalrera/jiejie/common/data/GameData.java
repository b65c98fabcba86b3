/*
 * Holds one game read from JSON and passed between components as a Parcelable, together with the
 * local download state of its package. The status field holds either an
 * android.app.DownloadManager status or one of the negative STATUS_UNDOWNLOAD_* values.
 * copyDownloadItemList and copyDownloadItemInfo refresh it from DownloadItem snapshots or from the
 * installed package's version. showDownloadStatus shows the download, progress or open control
 * that fits the status, and bindStatusViewListener attaches clicks that start, pause, resume,
 * install or open the game, updating status and redrawing the same view. The Parcel constructor
 * and writeToParcel must keep the same field order.
 */
package com.jalrera.jiejie.common.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrera.downloads.DownloadManager;
import com.jalrera.jiejie.JieJieApplication;
import com.jalrera.jiejie.JieJieDownloadManager;
import com.jalrera.jiejie.JieJieParams;
import com.jalrera.jiejie.R;
import com.jalrera.jiejie.dialog.DialogUtil;
import com.jalrera.library.json.JsonInterface;
import com.jalrera.library.task.TaskStarter;
import com.jalrera.library.util.AppUtil;
import com.jalrera.library.util.CollectionUtil;
import com.jalrera.library.util.ManifestMetaDataUtil;
import com.jalrera.library.util.Utility;

import java.util.List;
import java.util.Locale;

public class GameData implements JsonInterface, Parcelable{
    /**
     * Negative so they never collide with DownloadManager status values, which are all positive.
     */
    public static final int STATUS_UNDOWNLOAD_UNINSTALL = -1;
    public static final int STATUS_UNDOWNLOAD_INSTALLED = -2;
    public static final int STATUS_UNDOWNLOAD_UPDATE = -3;

    public static final Object PAYLOAD_DOWNLOAD_STATUS = new Object();
    public static final Object PAYLOAD_FORBIDDEN_STATUS = new Object();

    public String GameId;
    public String ApkUrl;
    public String GameIconUrl;
    public String GameTitle;
    public String GamePackageName;
    public int VersionCode;
    public String VersionName;
    public String GameStars;
    public String GameSize;
    public String GameDesc;
    public String DeviceName;
    public List<TagData> Tags;
    public String DownloadTimes;
    public int ForbiddenStatus; //0正常 1禁止
    /**
     * 在此记录游戏是否已经开始复制或完成复制文件
     */
    public boolean beforeCopyStatus;
    public boolean afterCopyStatus;


    /* download fields */
    /* status: download status (1 pending, 2 running, 4 paused, 8 finished, 16 failed) or one of STATUS_UNDOWNLOAD_* */
    public long downloadId;
    public String path;
    public long speed;
    public long total;
    public long current;
    public int status;

    /* local data */
    public boolean active=true;


    /**
     * A new record counts as not downloaded and not installed until copyDownloadItemInfo checks
     * the device.
     */
    public GameData(){
        status = STATUS_UNDOWNLOAD_UNINSTALL;
    }
    @Override
    public boolean equals(Object obj) {
        // Two records are equal only when both GameId and GamePackageName match, with two nulls
        // counting as equal; status and every other field are ignored.
        boolean ret = true;
        if (obj==this)
            return true;
        else if(obj instanceof GameData){
            GameData gd = (GameData)obj;
            if (!TextUtils.equals(GameId, gd.GameId) || !TextUtils.equals(GamePackageName, gd.GamePackageName))
                ret = false;
        }else{
            ret = false;
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // XORs hashes of the same two fields that equals compares, so equal records hash alike.
        return Utility.hashCodeSafely(GameId)^Utility.hashCodeSafely(GamePackageName);
    }


    public int getProgress(){
        // Returns a whole percentage, truncated: current 512 of total 2048 gives 25, and 1999 of
        // 2000 gives 99; a zero or negative value gives 0.
        if (current>0 && total>0){
            return (int)((double)current/total*100);
        }else{
            return 0;
        }
    }

    public boolean download(@NonNull final Context context, @NonNull JieJieDownloadManager downloadManager){
        // Without an APK URL nothing is reported or queued and the caller gets false.
        if (TextUtils.isEmpty(ApkUrl)){
            return false;
        }else{
            /* send download statis */
            JieJieParams api = new JieJieParams("Game", "addDownload");
            // The GameId is reported through the shared mTasker before the download is queued.
            api.put("GameId", GameId);
            mTasker.startAutoCommitTask("https://api.gamebox.example/", api);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ApkUrl));
            request.setTitle(GameTitle);
            request.setIcon(GameIconUrl);
            request.setExtraId(GamePackageName);
            // Title, icon and package name are attached to the request, and the file goes into the
            // app's external Downloads directory at the sub path "jiejie".
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "jiejie");
            downloadId = downloadManager.startDownload(request);
            // Status becomes running at once so a redraw shows the progress control before the
            // next DownloadItem refresh arrives.
            status = android.app.DownloadManager.STATUS_RUNNING;
            return true;
        }
    }

    public boolean copyDownloadItemInfo(@Nullable DownloadItem item){
        // Never reset in the item branch, so any non-null item counts as a change.
        boolean changed = true;
        if (item == null){
            // With no download entry the state comes from the device: an installed version 5
            // against a VersionCode of 7 gives UPDATE, 7 or higher gives INSTALLED, and no
            // installed package gives UNINSTALL.
            int preStatus = status;
            if (JieJieApplication.app().isAppInstalled(GamePackageName)) {
                int installedVersionCode = ManifestMetaDataUtil.getVersionCode(JieJieApplication.app(), GamePackageName);
                status = installedVersionCode >= VersionCode ? STATUS_UNDOWNLOAD_INSTALLED : STATUS_UNDOWNLOAD_UPDATE;
            }else{
                status = STATUS_UNDOWNLOAD_UNINSTALL;
            }
            // Reports no change only when no download fields are set and the recomputed status
            // equals the previous one, which lets callers skip a redraw.
            if (downloadId == 0 && speed == 0 && current == 0 && total == 0 && status == preStatus){
                return false;
            }
            // Download fields are cleared so the record no longer refers to a download; path keeps
            // its previous value.
            downloadId = 0;
            speed = 0;
            current = 0;
            total = 0;
        }else{
            downloadId = item.id;
            path = item.path;
            speed = item.speed;
            current = item.current;
            total = item.total;
            status = item.status;
            // A finished download whose package is already on the device is shown by its installed
            // version instead of as a file ready to install.
            if (status == android.app.DownloadManager.STATUS_SUCCESSFUL && JieJieApplication.app().isAppInstalled(GamePackageName)){
                int installedVersionCode = ManifestMetaDataUtil.getVersionCode(JieJieApplication.app(), GamePackageName);
                status = installedVersionCode >= VersionCode ? STATUS_UNDOWNLOAD_INSTALLED : STATUS_UNDOWNLOAD_UPDATE;
            }
        }
        return changed;
    }

    public boolean copyDownloadItemList(@Nullable List<DownloadItem> items){
        // The first item whose packageName equals GamePackageName is used; if none match, or the
        // list is null or empty, the record falls back to the installed-package check.
        if (!CollectionUtil.isEmpty(items)){
            for (DownloadItem item : items){
                if (TextUtils.equals(item.packageName, GamePackageName)){
                    return copyDownloadItemInfo(item);
                }
            }
        }
        return copyDownloadItemInfo(null);
    }

    /**
     * 需要download, downloading字段
     * @param view 游戏状态view
     */
    public void showDownloadStatus(@NonNull View view){
        // Every view is optional and a missing id skips that part. Download shows for UPDATE,
        // UNINSTALL, SUCCESSFUL and FAILED, downloading for RUNNING, PENDING and PAUSED, and open
        // for INSTALLED; any other status hides all three.
        View download = view.findViewById(R.id.download);
        if (download != null) {
            download.setVisibility(status == STATUS_UNDOWNLOAD_UPDATE || status == STATUS_UNDOWNLOAD_UNINSTALL
                    || status == android.app.DownloadManager.STATUS_SUCCESSFUL
                    || status == android.app.DownloadManager.STATUS_FAILED
                    ? View.VISIBLE : View.GONE);
        }

        TextView downloading = (TextView) view.findViewById(R.id.downloading);
        if (downloading != null) {
            downloading.setVisibility(status == android.app.DownloadManager.STATUS_RUNNING
                    || status == android.app.DownloadManager.STATUS_PENDING
                    || status == android.app.DownloadManager.STATUS_PAUSED
                    ? View.VISIBLE : View.GONE);
        }

        View openBtn = view.findViewById(R.id.open);
        if (openBtn!=null){
            openBtn.setVisibility(status == STATUS_UNDOWNLOAD_INSTALLED ? View.VISIBLE : View.GONE);
        }

        if (downloading != null && (status == android.app.DownloadManager.STATUS_RUNNING
                || status == android.app.DownloadManager.STATUS_PENDING || status == android.app.DownloadManager.STATUS_PAUSED)){
            Drawable d = downloading.getBackground();
            int progress = getProgress();
            // Drawable levels run from 0 to 10000, so a progress of 25 sets level 2500.
            d.setLevel(progress * 100);
            if (status == android.app.DownloadManager.STATUS_PAUSED) {
                downloading.setText(R.string.paused);
            }else {
                // Locale.US keeps the digits ASCII, giving text such as "25%".
                downloading.setText(String.format(Locale.US, "%d%%", progress));
            }
        }
    }

    /**
     * The listeners read status, path and downloadId when clicked, not when bound, so they follow
     * later copyDownloadItemInfo updates on this same record.
     */
    public void bindStatusViewListener(@NonNull final View statusView, final JieJieDownloadManager downloadManager){
        View download = statusView.findViewById(R.id.download);
        if (download!=null) {
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // A finished download is installed from the local path instead of being
                    // downloaded again.
                    if (status == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                        AppUtil.installApp(view.getContext(), path);
                    }else {
                        DialogUtil.runOnWifiOrAlert(view.getContext(), new Runnable() {
                            @Override
                            public void run() {
                                // The view is redrawn only if download actually queued a request.
                                if (download(view.getContext(), downloadManager))
                                    showDownloadStatus(statusView);
                            }
                        });
                    }
                }
            });
        }


        View downloading = statusView.findViewById(R.id.downloading);
        if (downloading != null) {
            downloading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Status changes locally before the manager call so the redraw at the end
                    // shows the new state at once; any status other than paused, pending included,
                    // is treated as a request to pause.
                    if (status == android.app.DownloadManager.STATUS_PAUSED) {
                        status = android.app.DownloadManager.STATUS_RUNNING;
                        downloadManager.resumeDownload(downloadId);
                    } else {
                        status = android.app.DownloadManager.STATUS_PAUSED;
                        downloadManager.pauseDownload(downloadId);
                    }
                    showDownloadStatus(statusView);
                }
            });
        }

        View open = statusView.findViewById(R.id.open);
        if (open != null){
            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtil.openApp(view.getContext(), GamePackageName);
                }
            });
        }
    }

    public void showForbiddenStatus(@NonNull View view){
        View forbidden = view.findViewById(R.id.forbidden);
        if (forbidden != null) {
            // Only 1 shows forbidden and only 0 shows un_forbidden, so any other value hides both.
            forbidden.setVisibility(ForbiddenStatus == 1 ? View.VISIBLE : View.GONE);
        }
        View unForbidden = view.findViewById(R.id.un_forbidden);
        if (unForbidden!=null){
            unForbidden.setVisibility(ForbiddenStatus==0?View.VISIBLE:View.GONE);
        }
    }

    public void showContent(@Nullable Fragment fragment, @NonNull View view){
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        if (icon != null){
            // Glide is bound to the fragment when one is given, otherwise to the Activity found
            // from the view's context.
            if (fragment != null)
                Glide.with(fragment)
                        .load(GameIconUrl)
                        .placeholder(R.drawable.img_default_square)
                        .into(icon);
            else {
                Activity parent = Utility.getActivity(view.getContext());
                Glide.with(parent)
                        .load(GameIconUrl)
                        .placeholder(R.drawable.img_default_square)
                        .into(icon);
            }
        }
        TextView title = (TextView) view.findViewById(R.id.title);
        if (title!=null){
            title.setText(GameTitle);
        }
        TextView size = (TextView) view.findViewById(R.id.size);
        if (size != null) {
            // The size view is filled from DownloadTimes.
            size.setText(DownloadTimes);
        }
        TextView desc = (TextView) view.findViewById(R.id.desc);
        if (desc!=null){
            if (Tags!=null && Tags.size()>0) {
                // Tags are joined by their toString values with a middle dot between each pair.
                desc.setText(TextUtils.join(" \u00b7 ", Tags));
            }else {
                desc.setText("");
            }
        }
        TextView device = (TextView) view.findViewById(R.id.device);
        if (device != null) {
            device.setText(DeviceName);
        }
    }

    /**
     * Static, so one instance is created when the class loads and download uses it for every
     * record.
     */
    private static final TaskStarter mTasker = new TaskStarter(null);


    /*
    Implementation of Parcelable
     */
    protected GameData(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them; MappedGameData
        // appends its own fields after these, so a new field must take the same position in both
        // methods.
        GameId = in.readString();
        ApkUrl = in.readString();
        GameIconUrl = in.readString();
        GameTitle = in.readString();
        GamePackageName = in.readString();
        VersionCode = in.readInt();
        VersionName = in.readString();
        GameStars = in.readString();
        GameSize = in.readString();
        GameDesc = in.readString();
        DeviceName = in.readString();
        // Rebuilt through TagData.CREATOR to match writeTypedList.
        Tags = in.createTypedArrayList(TagData.CREATOR);
        DownloadTimes = in.readString();
        ForbiddenStatus = in.readInt();
        downloadId = in.readLong();
        path = in.readString();
        speed = in.readLong();
        current = in.readLong();
        total = in.readLong();
        status = in.readInt();
        // Booleans travel as single bytes, nonzero meaning true.
        active = in.readByte() != 0;
        beforeCopyStatus = in.readByte() != 0;
        afterCopyStatus = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GameId);
        dest.writeString(ApkUrl);
        dest.writeString(GameIconUrl);
        dest.writeString(GameTitle);
        dest.writeString(GamePackageName);
        dest.writeInt(VersionCode);
        dest.writeString(VersionName);
        dest.writeString(GameStars);
        dest.writeString(GameSize);
        dest.writeString(GameDesc);
        dest.writeString(DeviceName);
        dest.writeTypedList(Tags);
        dest.writeString(DownloadTimes);
        dest.writeInt(ForbiddenStatus);
        dest.writeLong(downloadId);
        dest.writeString(path);
        dest.writeLong(speed);
        dest.writeLong(current);
        dest.writeLong(total);
        dest.writeInt(status);
        dest.writeByte(active ? (byte) 1 : 0);
        dest.writeByte(beforeCopyStatus ? (byte) 1 : 0);
        dest.writeByte(afterCopyStatus ? (byte) 1 : 0);
    }

    /**
     * Required by the Parcelable contract to rebuild GameData instances; MappedGameData declares
     * its own.
     */
    public static final Parcelable.Creator<GameData> CREATOR = new Parcelable.Creator<GameData>() {
        @Override
        public GameData createFromParcel(Parcel in) {
            return new GameData(in);
        }

        @Override
        public GameData[] newArray(int size) {
            return new GameData[size];
        }
    };


    public static final String SUPPORT_PACKAGE_POSTFIX = ".jalrera";
}
