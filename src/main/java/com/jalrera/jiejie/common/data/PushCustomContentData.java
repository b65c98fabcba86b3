/*
 * JSON-mapped push payload with an id, a type code and a URL.
 */
package com.jalrera.jiejie.common.data;

import com.jalrera.library.json.JsonInterface;

public class PushCustomContentData implements JsonInterface{
    public int PushDataId;
    public int Type;
    public String Url;
}
