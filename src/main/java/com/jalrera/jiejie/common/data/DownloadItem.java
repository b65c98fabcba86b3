/*
 * JSON-mapped snapshot of one download's progress and status; GameData.copyDownloadItemInfo copies
 * these fields onto the game record whose package name matches.
 */
package com.jalrera.jiejie.common.data;

import com.jalrera.library.json.JsonInterface;

public class DownloadItem implements JsonInterface{
    public int id;
    public String title;
    public String icon;
    public String packageName;
    public String path;
    public String url;
    public int speed;
    public int total;
    public int current;
    public int status;
}
