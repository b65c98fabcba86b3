/*
 * Wraps one shared Gson instance for converting to and from JSON.
 */
package com.jalrera.library.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public final class JsonUtil {
    private static final Gson GSON = new Gson();

    private JsonUtil() {
    }

    /**
     * The explicit type keeps generic arguments that object.getClass() would lose.
     */
    public static String genericObjectToJsonString(Object object, Type type) {
        return GSON.toJson(object, type);
    }

    public static <T> T jsonStringToObject(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static <T> String listToJsonString(List<T> list, Class<T> cls) {
        // Builds List<cls> at runtime, so element types survive erasure.
        return GSON.toJson(list, TypeToken.getParameterized(List.class, cls).getType());
    }
}
