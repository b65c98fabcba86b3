/*
 * Holds a list of linked followers, each with a nickname, an avatar link and an openid string.
 */
package com.jalrera.jiejie.me.data;

import com.jalrera.library.json.JsonInterface;

import java.util.List;

/**
 * 微信数据
 */
public class WeixinBindData implements JsonInterface {

    public List<FansListData> FansList; //微信粉丝列表

    public class FansListData implements JsonInterface {
        public String Nickname; //微信昵称
        public String HeadImgUrl;        //头像
        public String Openid;    //openid
    }
}
