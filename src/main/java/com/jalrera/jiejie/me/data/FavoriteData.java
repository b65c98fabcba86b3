/*
 * Carries the suggested and collected game lists, each beside its own count field; nothing here
 * derives a count from its list, so the two can disagree if only one is set.
 */
package com.jalrera.jiejie.me.data;

import com.jalrera.jiejie.common.data.GameData;
import com.jalrera.library.json.JsonInterface;

import java.util.ArrayList;

/**
 * 为你推荐和我的收藏游戏数据
 */
public class FavoriteData implements JsonInterface {
    public int SuggestCount;         // 为你推荐游戏数量
    public ArrayList<GameData> SuggestList; //为你推荐游戏数据列表
    public int CollectCount;      //我感兴趣游戏数量
    public ArrayList<GameData> CollectList;       //我感兴趣游戏数据列表
}
