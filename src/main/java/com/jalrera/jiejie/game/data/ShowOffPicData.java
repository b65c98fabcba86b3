/*
 * Holds the URL of one parsed show-off picture.
 */
package com.jalrera.jiejie.game.data;

import com.jalrera.library.json.JsonInterface;

public class ShowOffPicData implements JsonInterface {
    public String PicUrl;
}
