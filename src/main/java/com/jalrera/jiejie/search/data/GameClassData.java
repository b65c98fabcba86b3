/*
 * JSON model for a game listing: a total count, the selected category, the games shown and the
 * category list.
 */
package com.jalrera.jiejie.search.data;

import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.jiejie.game.data.FindGameIndexData1;
import com.jalrera.library.json.JsonInterface;

import java.util.List;

public class GameClassData implements JsonInterface {

    public int GameCount;
    public String SelectedCategory;
    public List<GameData> GameList;
    public List<FindGameIndexData1.CategoryData> CategoryList;
}
