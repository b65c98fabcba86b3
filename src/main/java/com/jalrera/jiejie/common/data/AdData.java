/*
 * JSON-mapped advertisement entry whose identity is its AppAdId alone, so two ads with the same id
 * compare equal and hash alike whatever their image or link.
 */
package com.jalrera.jiejie.common.data;

import com.jalrera.library.json.JsonInterface;

public class AdData implements JsonInterface{
    public static final int ACTION_TYPE_VIEW = 1;
    public static final int ACTION_TYPE_CLICK = 2;
    public int AppAdId;
    public String ImageUrl;
    public String AdLink;

    @Override
    public boolean equals(Object obj) {
        if (obj==this){
            return true;
        }else if(obj instanceof AdData){
            AdData ad = (AdData)obj;
            return AppAdId == ad.AppAdId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return AppAdId;
    }
}
