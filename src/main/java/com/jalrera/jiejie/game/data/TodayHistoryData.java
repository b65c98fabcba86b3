package com.jalrera.jiejie.game.data;

import com.jalrera.jiejie.common.data.DeviceData;
import com.jalrera.library.json.JsonInterface;

import java.util.List;

/**
 * Holds today's parsed play summary: games now in play, per-item play records, the devices, total
 * time with its unit, and a selected device id.
 */
public class TodayHistoryData implements JsonInterface {

    public List<PlayingGameData> PlayingGameList;
    public List<PlayDataListData> List;
    public List<DeviceData> DeviceList;
    public String TotalTime;
    public String TotalTimeUnit;

    public String SelectDeviceId;


    /**
     * One play record with a title, a duration string and an icon.
     */
    public static class PlayDataListData implements JsonInterface {
        public String Title;
        public String Duration;
        public String Icon;
    }

}
