package com.jalrera.jiejie.me.data;

import com.jalrera.library.json.JsonInterface;

import java.util.List;

/**
 * 扫码新绑定的微信 (Me/wechatNewBind): count and avatars.
 */
public class NewBindData implements JsonInterface {
    public int Count;
    public List<NewBindListData> List;

    public static class NewBindListData implements JsonInterface {
        public String Headimgurl;   //头像
    }
}
