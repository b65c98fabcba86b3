/*
 * Groups a game list, a device list and a SelectedSelf flag into one payload; neither list has a
 * default, so an unset list stays null.
 */
package com.jalrera.jiejie.me.data;

import com.jalrera.jiejie.common.data.DeviceData;
import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.library.json.JsonInterface;

import java.util.List;

public class SupportGameListData implements JsonInterface{

    public boolean SelectedSelf;

    public List<GameData> List;

    public List<DeviceData> DeviceList;
}
