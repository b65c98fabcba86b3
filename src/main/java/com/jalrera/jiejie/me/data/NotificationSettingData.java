/*
 * Wraps a list of per-notification on/off settings with a separate Count that this class does not
 * keep in step with the list.
 */
package com.jalrera.jiejie.me.data;

import com.jalrera.library.json.JsonInterface;

import java.util.ArrayList;

/**
 * 消息中心设置数据列表
 */
public class NotificationSettingData implements JsonInterface {
    public int Count;  //提示消息数量
    public ArrayList<NotificationSettingItemData> List; //提示消息设置数据列表
}
