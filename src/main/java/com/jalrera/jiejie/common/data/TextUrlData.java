/*
 * Pairs a display text with a URL; equality and hashing use both fields.
 */
package com.jalrera.jiejie.common.data;

import android.text.TextUtils;

import com.jalrera.library.json.JsonInterface;

public class TextUrlData implements JsonInterface{
    public String text;
    public String url;
    public TextUrlData(String text, String url){
        this.text = text;
        this.url = url;
    }

    @Override
    public int hashCode() {
        // Joins both fields with "|", so text "a" and url "b" hash as "a|b"; a null field appears
        // as "null".
        return (text+"|"+url).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TextUrlData){
            TextUrlData dst = (TextUrlData)obj;
            return TextUtils.equals(text, dst.text) && TextUtils.equals(url, dst.url);
        }
        return false;
    }
}
