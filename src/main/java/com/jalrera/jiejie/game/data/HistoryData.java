/*
 * Holds one parsed play session: game title, start and end times and duration, all as strings.
 */
package com.jalrera.jiejie.game.data;

import com.jalrera.library.json.JsonInterface;

public class HistoryData implements JsonInterface {
    public String Duration;
    public String StartTime;
    public String EndTime;
    public String GameTitle;
}
