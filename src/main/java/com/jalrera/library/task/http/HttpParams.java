/*
 * Holds request parameters in insertion order, each with a type that HttpUtil.open uses to place
 * it: encode(true) builds the URL query and encode(false) builds the url-encoded form body.
 * getCacheKey builds the text from which HttpTaskData names its cache file. The refresh and
 * isParamServiceForCacheKey hooks let subclasses change values before sending and leave keys out
 * of that text. The methods that touch the maps and the JSON body hold the instance lock.
 */
package com.jalrera.library.task.http;

import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request parameters: those of type GET go into the query, the others into a form body, or into
 * the query when a JSON body is set. refresh() is called before every send.
 */
public class HttpParams {
    public enum Type {
        GET, POST
    }

    /**
     * Both maps share their keys because put and remove change them together; LinkedHashMap keeps
     * a key's first insertion position even when its value is replaced, so the encoded order
     * follows first insertion.
     */
    private final Map<String, String> mValues = new LinkedHashMap<>();
    private final Map<String, Type> mTypes = new LinkedHashMap<>();
    private String mBodyJson;

    public HttpParams() {
        this(null);
    }

    /**
     * Locks copyFrom because its own methods synchronize on the instance, so values, types and
     * JSON body are read as one consistent state.
     */
    public HttpParams(@Nullable HttpParams copyFrom) {
        if (copyFrom != null) {
            synchronized (copyFrom) {
                mValues.putAll(copyFrom.mValues);
                mTypes.putAll(copyFrom.mTypes);
                mBodyJson = copyFrom.mBodyJson;
            }
        }
    }

    public void put(String key, String value) {
        put(key, value, Type.POST);
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value), Type.POST);
    }

    /** A null value removes the key. */
    public synchronized void put(String key, String value, Type type) {
        if (value == null) {
            remove(key);
            return;
        }
        mValues.put(key, value);
        mTypes.put(key, type);
    }

    public synchronized void remove(String key) {
        mValues.remove(key);
        mTypes.remove(key);
    }

    public synchronized String get(String key) {
        return mValues.get(key);
    }

    public synchronized void setBodyJson(String json) {
        mBodyJson = json;
    }

    /** Recomputes changing parameters; called before every send. */
    public void refresh() {
    }

    /** Whether the key takes part in the key of the response cache. */
    protected boolean isParamServiceForCacheKey(String key) {
        return true;
    }

    synchronized String getBodyJson() {
        return mBodyJson;
    }

    synchronized String encode(boolean get) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mValues.entrySet()) {
            // With a JSON body there is no form, so every pair goes to the query. Example: a=1
            // (POST) and b=2 (GET) give query "b=2" and form "a=1"; with a JSON body the query is
            // "a=1&b=2" and the form is empty.
            boolean inQuery = mTypes.get(entry.getKey()) == Type.GET || mBodyJson != null;
            if (inQuery == get) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(urlEncode(entry.getKey())).append('=').append(urlEncode(entry.getValue()));
            }
        }
        return sb.toString();
    }

    synchronized String getCacheKey() {
        StringBuilder sb = new StringBuilder();
        // The TreeMap sorts keys, so insertion order does not change the result, and values are
        // not url-encoded. Example: b=2 then a=1 with no JSON body give "a=1&b=2&null", since
        // appending a null String writes "null".
        for (Map.Entry<String, String> entry : new TreeMap<>(mValues).entrySet()) {
            if (isParamServiceForCacheKey(entry.getKey())) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        return sb.append(mBodyJson).toString();
    }

    /**
     * UTF-8 is always supported, so the checked exception is only rethrown as an
     * IllegalStateException; URLEncoder writes a space as '+'.
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
