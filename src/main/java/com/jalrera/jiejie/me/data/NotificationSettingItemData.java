/*
 * One notification setting, made of its ID, display name and switch state, where Status true means
 * switched on.
 */
package com.jalrera.jiejie.me.data;

import com.jalrera.library.json.JsonInterface;

/**
 * 消息中心设置数据
 */
public class NotificationSettingItemData implements JsonInterface {
    public int NotificationId;  //提示消息ID
    public String NotificationName; //提示消息名称
    public boolean Status;     //true:开启,false:关闭
}
