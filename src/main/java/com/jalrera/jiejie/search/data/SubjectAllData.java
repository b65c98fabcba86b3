/*
 * JSON model for a list of topics with a total count, where each topic carries an id, title,
 * description and cover path.
 */
package com.jalrera.jiejie.search.data;

import com.jalrera.library.json.JsonInterface;

import java.util.List;

public class SubjectAllData implements JsonInterface {

    public int Count;
    public List<TopicALLData> List;

    @Override
    public String toString() {
        // Prints only the topic list, under the label Topic, and leaves out Count.
        return "SubjectAllData{" +
                "Topic=" + List +
                '}';
    }

    public static class TopicALLData implements JsonInterface {
        public String TopicId;
        public String TopicTitle;
        public String Description;
        public String CoverPath;

        @Override
        public String toString() {
            // Each field is printed inside quotes, so a null field shows as 'null'.
            return "TopicALLData{" +
                    "TopicId='" + TopicId + '\'' +
                    ", TopicTitle='" + TopicTitle + '\'' +
                    ", Description='" + Description + '\'' +
                    ", CoverPath='" + CoverPath + '\'' +
                    '}';
        }
    }

}
