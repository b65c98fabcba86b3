/*
 * Holds one parsed game in play: the game, the device it runs on, the start time and an integer
 * forbidden status.
 */
package com.jalrera.jiejie.game.data;

import com.jalrera.library.json.JsonInterface;

public class PlayingGameData implements JsonInterface {
    public String IconUrl;
    public String GameTitle;
    public String DeviceName;
    public String GameId;
    public String GamePackageName;
    public String DeviceId;
    public int ForbiddenStatus;

    public String StartTime;
}
