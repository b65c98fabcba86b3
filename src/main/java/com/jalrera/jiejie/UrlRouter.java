/*
 * Maps in-app link strings to screens. A static block registers every UriDefine constant except
 * NONE in one shared UriMatcher, keyed by authority and path, with the constant's ordinal as the
 * match code. open parses the string, matches it and turns the code back into a constant. It then
 * calls the matching activity's show method, passing along query parameters such as id or keyword.
 * A string that matches nothing can fall back to WebViewActivity if it parses as a java.net.URL,
 * and openOnClick wraps open in a click listener.
 */
package com.jalrera.jiejie;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.jalrera.jiejie.game.GameDetailActivity;
import com.jalrera.jiejie.main.MainActivity;
import com.jalrera.jiejie.me.FeedbackActivity;
import com.jalrera.jiejie.me.NotificationSettingActivity;
import com.jalrera.jiejie.search.GameClassificationActivity;
import com.jalrera.jiejie.search.SearchActivity;
import com.jalrera.jiejie.search.SubjectDetailActivity;
import com.jalrera.jiejie.time.TimeSelectActivity;
import com.jalrera.jiejie.web.WebViewActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public class UrlRouter {
    private static final String GENERAL_AUTHORITY = "app.gamebox.example";
    /**
     * Must be declared before the static block below, because static initializers run in textual
     * order and that block adds entries to this matcher.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Matches a slash followed by digits and captures the digits, so "/42" yields group "42".
     */
    private static final Pattern ID_PATTERN = Pattern.compile("/(\\d+)");

    static {
        for(UriDefine ud : UriDefine.values()){
            // NONE is skipped because its path is null and it serves as the fallback for codes
            // that match nothing.
            if (ud != UriDefine.NONE)
                addURICompatible(ud.authority, ud.path, ud.ordinal());
        }
    }
    /**
     * Each constant's ordinal doubles as its match code, so open recovers the constant by indexing
     * values() with the code the matcher returns.
     */
    private enum UriDefine{
        NONE(null),
        index, find, me, search,
        gameInfo("game/info"), gameTopic("game/topic"),
        settingTime("setting/time"), settingGame("setting/game"),history, feedback,
        settingNotification("setting/notification"), gameClass("game/cate"), weixinShare("setting/wxshare");

        final String path;
        final String authority;
        /**
         * Uses the constant name as the path, so search registers the path "search" under
         * GENERAL_AUTHORITY.
         */
        UriDefine(){
            this.path = name();
            this.authority = GENERAL_AUTHORITY;
        }
        UriDefine(String path){
            this.path = path;
            this.authority = GENERAL_AUTHORITY;
        }
        UriDefine(String path, String authority){
            this.path=path;
            this.authority=authority;
        }
    }
    private UrlRouter(){}

    /**
     * The url is captured when the listener is set, and the context comes from the clicked view at
     * click time.
     */
    public static void openOnClick(final View view, final String url){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(v.getContext(), url);
            }
        });
    }

    public static boolean open(Context context, String url){
        // Unmatched links fall back to the web page.
        return open(context,url, true);
    }

    public static boolean open(Context context, String url, boolean openWebPage){
        if (TextUtils.isEmpty(url))
            return false;
        boolean ret=true;
        Uri uri = Uri.parse(url);
        // UriMatcher compares only the authority and the path segments, so the scheme and query
        // string do not affect the match; a URI with host GENERAL_AUTHORITY and path
        // /game/info?id=12 returns gameInfo's ordinal.
        int matchCode = URI_MATCHER.match(uri);
        // NO_MATCH is -1, so an unmatched link, or any code outside the enum's range, lands on
        // NONE and reaches the default branch.
        UriDefine ud = matchCode < 0 || matchCode >= UriDefine.values().length ? UriDefine.NONE : UriDefine.values()[matchCode];
        switch (ud){
            case index:
                MainActivity.show(context);
                break;
            case find:
                MainActivity.show(context, MainActivity.Tab.find);
                break;
            case me:
                MainActivity.show(context, MainActivity.Tab.mine);
                break;
            case search:
                String keyword = uri.getQueryParameter("keyword");
                SearchActivity.show(context,keyword);
                break;
            case gameInfo:
                String id = uri.getQueryParameter("id");
                GameDetailActivity.show(context,id);
                break;
            case gameTopic:
                String topicId = uri.getQueryParameter("id");
                SubjectDetailActivity.show(context, topicId);
                break;
            case feedback:
                FeedbackActivity.show(context);
                break;
            case settingTime:
                TimeSelectActivity.show(context);
                break;
            case settingNotification:
                NotificationSettingActivity.show(context);
                break;
            case settingGame:
                BlankActivity.show(context, BlankActivity.Page.settingGame);
                break;
            case history:
                BlankActivity.show(context, BlankActivity.Page.history);
                break;
            case gameClass:
                // The category id from the query is handed on under the bundle key "subjectId".
                String classid = uri.getQueryParameter("id");
                Bundle args = new Bundle();
                args.putString("subjectId", classid);
                GameClassificationActivity.show(context,args);
                break;
            case weixinShare:
                BlankActivity.show(context, BlankActivity.Page.wxshare);
                break;
            // When openWebPage is false, an unmatched link opens nothing and open returns false.
            default:
                if (openWebPage) {
                    try {
                        // Constructed only to validate the string: one with no scheme or an
                        // unknown protocol throws MalformedURLException, which makes open return
                        // false instead of showing the page.
                        new URL(url);
                        WebViewActivity.show(context, url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        ret = false;
                    }
                }else{
                    ret = false;
                }
                break;
        }
        return ret;
    }


    private static void addURICompatible(String authority, final @Nullable String path, int code){
        String matcherPath;
        // Leading slashes are stripped so "/game/info" and "game/info" register the same entry; a
        // null path is passed through unchanged.
        if (path!=null){
            if (path.charAt(0)=='/')
                matcherPath=path.substring(1);
            else
                matcherPath=path;
        }else{
            matcherPath=path;
        }
        URI_MATCHER.addURI(authority, matcherPath, code);
    }
}
