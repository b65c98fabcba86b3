/*
 * Holds the parsed find-game index: categories, topics each with their game items, one main topic
 * header and an ad list. The nested types are plain field holders filled through JsonInterface,
 * with only the outer class and CategoryData overriding toString.
 */
package com.jalrera.jiejie.game.data;

import com.jalrera.jiejie.common.data.AdData;
import com.jalrera.library.json.JsonInterface;

import java.io.Serializable;
import java.util.List;

public class FindGameIndexData1 implements JsonInterface {

    public List<CategoryData> Category;
    public List<TopicData> Topic;
    public TopicMainData TopicMain;
    public List<AdListData> AdList;

    /**
     * Prints Category, Topic and AdList; TopicMain is left out of the output.
     */
    @Override
    public String toString() {
        return "FindGameIndexData1{" +
                "Category=" + Category +
                ", Topic=" + Topic +
                ", AdList=" + AdList +
                '}';
    }

    /**
     * The only nested type that is also Serializable, so a single category can be put into a
     * Bundle or Intent extra on its own.
     */
    public static class CategoryData implements JsonInterface, Serializable {
        public String Id;
        public String Name;
        public String Icon;

        @Override
        public String toString() {
            return "CategoryData{" +
                    "Id='" + Id + '\'' +
                    ", Name='" + Name + '\'' +
                    ", Icon='" + Icon + '\'' +
                    '}';
        }
    }

    public static class TopicItemData implements JsonInterface {
        public String GameId;
        public String GameName;
        public String GameCover;
    }

    public static class TopicMainData implements JsonInterface {
        public String Title;
        public String Icon;
    }

    public static class TopicData implements JsonInterface {
        public String Id;
        public String Title;
        /**
         * Games belonging to this topic, each with id, name and cover.
         */
        public List<TopicItemData> List;
    }

    /**
     * Keeps the fields inherited from AdData and adds a title and a description for display.
     */
    public static class AdListData extends AdData implements JsonInterface {
        public String Title;
        public String Desc;
    }
}
