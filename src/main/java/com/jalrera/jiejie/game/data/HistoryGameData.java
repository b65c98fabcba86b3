/*
 * Groups parsed play sessions by date and device name, holding the sessions in List.
 */
package com.jalrera.jiejie.game.data;

import com.jalrera.library.json.JsonInterface;

import java.util.ArrayList;

public class HistoryGameData implements JsonInterface {
    public String Date;
    public String DeviceName;

    public ArrayList<HistoryData> List;
}
