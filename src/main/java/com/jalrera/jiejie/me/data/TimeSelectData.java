/*
 * Holds today's total and single-session play limits in minutes along with their flags; both
 * limits start at -1 rather than 0 until assigned.
 */
package com.jalrera.jiejie.me.data;

import com.jalrera.library.json.JsonInterface;

/**
 * 今日可玩时间和总共时长
 */
public class TimeSelectData implements JsonInterface {

    public int TotalTimeFlag;
    public int SingleTimeFlag;
    public int TotalTime = -1;   //分钟
    public int SingleTime = -1;  //分钟

    public int DurationFlag;
    public int DurationDataFlag;
}
