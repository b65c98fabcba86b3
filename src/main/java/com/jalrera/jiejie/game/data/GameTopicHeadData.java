/*
 * Holds a game topic header parsed from JSON: title, description and cover.
 */
package com.jalrera.jiejie.game.data;

import com.jalrera.library.json.JsonInterface;

public class GameTopicHeadData implements JsonInterface {
    public String Title;
    public String Description;
    public String Cover;
}
