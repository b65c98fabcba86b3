/*
 * Holds a single URL string as a JSON-mapped data holder.
 */
package com.jalrera.jiejie.main.data;

import com.jalrera.library.json.JsonInterface;

public class AudioUrl implements JsonInterface {
    public String Url;
}
