/*
 * Holds four per-user counts and a new-version flag as plain public fields; toString prints every
 * field in declaration order, which suits logging.
 */
package com.jalrera.jiejie.me.data;

import com.jalrera.library.json.JsonInterface;

/**
 * 我的数据项
 * 更新/收藏/已下载/绑定 数量
 */
public class MeData implements JsonInterface {
    public int UpdateCount;         // 更新数量
    public int DownloadCount;       // 已下载数量
    public int CollectCount;        // 收藏数量
    public int BindCount;           // 绑定数量
    public boolean HaveNewVersion;  // 是否有新版

    @Override
    public String toString() {
        // The labels are string literals, so renaming a field needs its matching label edited by
        // hand.
        return "MeData{" +
                "UpdateCount=" + UpdateCount +
                ", DownloadCount=" + DownloadCount +
                ", CollectCount=" + CollectCount +
                ", BindCount=" + BindCount +
                ", HaveNewVersion=" + HaveNewVersion +
                '}';
    }
}
