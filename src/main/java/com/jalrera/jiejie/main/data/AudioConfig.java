/*
 * Pairs a text value with an audio value in one JSON-mapped holder.
 */
package com.jalrera.jiejie.main.data;

import com.jalrera.library.json.JsonInterface;

public class AudioConfig implements JsonInterface{
    public  String Text;
    public  String Audio;
}
