package com.jalrera.jiejie.game.data;

import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.library.json.JsonInterface;

import java.util.ArrayList;

/**
 * Holds a parsed tag's game list together with an integer game count.
 */
public class TagListData implements JsonInterface {
    public int GameCount;
    public ArrayList<GameData> GameList;
}
