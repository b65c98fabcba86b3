/*
 * Carries the index screen payload as a tree of JSON-mapped holders: a game popup, show-off data,
 * suggested topics, icons, banner ads and suggested times.
 */
package com.jalrera.jiejie.main.data;

import com.jalrera.jiejie.common.data.AdData;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.common.data.IconData;
import com.jalrera.jiejie.game.data.ShowOffData;
import com.jalrera.library.json.JsonInterface;

import java.util.ArrayList;
import java.util.List;

public class IndexData implements JsonInterface {

    /** 新游设置 */
    public PopData Replace;

    /**
     * Popup content made of a label title, a label icon URL and the games listed under that label.
     */
    public static class PopData implements JsonInterface{
        public String LabelTitle;
        public String LabelIconUrl;
        public ArrayList<GameData> GameList;
    }

    public ShowOffData ShowOff;

    /** 首板主题 */
    public List<SuggestTopicData> SuggestTopic;

    /**
     * One suggested topic, which points at a game through its id string and adds a title, a cover
     * and a description.
     */
    public static class SuggestTopicData implements JsonInterface{
        public String Title;
        public String CoverUrl;
        public String GameId;
        public String Desc;
    }

    /** Icon 列表 */
    public ArrayList<IconData> IconList;

    /** 底部 Banner 列表广告 */
    public ArrayList<AdData> BannerAdList;


    public SuggestTimeData SuggestTime;

    /**
     * A labelled list of time values, kept as plain strings.
     */
    public static class SuggestTimeData implements JsonInterface{
        public String LabelTitle;
        public List<String> TimeList;
    }
}
