/*
 * JSON model for one topic's detail: the topic's id, title, description and cover, plus a count
 * and the games listed under that topic.
 */
package com.jalrera.jiejie.search.data;

import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.library.json.JsonInterface;

import java.util.List;

public class SubjectDetailData implements JsonInterface {

    public int Count;
    public List<GameData> Game;
    public TopicDetailData Topic;
    public static class TopicDetailData implements JsonInterface {
        public String TopicId;
        public String Title;
        public String Desc;
        public String CoverPath;
    }


}
