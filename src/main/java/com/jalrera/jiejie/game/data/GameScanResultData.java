/*
 * Holds one parsed game scan result: the matched games, an integer list type and a title.
 */
package com.jalrera.jiejie.game.data;

import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.library.json.JsonInterface;

import java.util.ArrayList;

public class GameScanResultData implements JsonInterface {
    public ArrayList<GameData> List;
    public int ListType;
    public String Title;
}
