/*
 * Holds a parsed play-history page: total time with its unit, a count and the per-date groups of
 * sessions.
 */
package com.jalrera.jiejie.game.data;

import com.jalrera.library.json.JsonInterface;

import java.util.ArrayList;

public class HistoryListData implements JsonInterface {
    public String TotalTime;
    public String TotalTimeUnit;
    public int Count;
    public ArrayList<HistoryGameData> List;
}
