/*
 * Holds the parsed total play time as a value string and a unit string.
 */
package com.jalrera.jiejie.game.data;

import com.jalrera.library.json.JsonInterface;

public class PlayingGameHeadData implements JsonInterface {
    public String TotalTime;
    public String TotalTimeUnit;
}
