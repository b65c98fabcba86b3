/*
 * JSON-mapped entry holding an icon URL, a title and a count as text.
 */
package com.jalrera.jiejie.common.data;

import com.jalrera.library.json.JsonInterface;

public class IconData implements JsonInterface{
    public String IconUrl;
    public String Title;
    public String Count;

    public static class FindGameIndexData{
    }
}
