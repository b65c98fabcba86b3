/*
 * Holds one parsed game topic: its title, description, cover image and the games it contains.
 */
package com.jalrera.jiejie.game.data;

import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.library.json.JsonInterface;

import java.util.ArrayList;

public class GameTopicData implements JsonInterface {
    public String Title;
    public String Description;
    public String Cover;
    public ArrayList<GameData> GameList;
}
