package com.jalrera.library.task.http;

import android.support.annotation.Nullable;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Callback of an HTTP task. The answer's data is parsed into T, which is read from the generic
 * superclass of the concrete callback class.
 */
public abstract class HttpCallBack<T> {
    /** Called before the network answer with the last successful answer of the same request. */
    public abstract void previewCache(T resultData);

    public abstract void success(T resultData, @Nullable String info);

    /**
     * httpStatus is the HTTP status (0 when nothing was received); code is the server's code
     * (0 when there is no server answer).
     */
    public abstract void failed(@Nullable T resultData, int httpStatus, int code, @Nullable String info,
                                @Nullable Throwable e);

    /** Where T is a List, the key of the list inside the answer's data object. */
    protected String getResultListKey() {
        return "List";
    }

    /** The type the data is parsed into; subclasses whose T is not bound by a class override it. */
    protected Type getResultType() {
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        Class<?> cls = getClass();
        while (cls != HttpCallBack.class) {
            Type superType = cls.getGenericSuperclass();
            Class<?> superClass = cls.getSuperclass();
            if (superType instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) superType).getActualTypeArguments();
                TypeVariable<?>[] vars = superClass.getTypeParameters();
                for (int i = 0; i < vars.length; i++) {
                    Type arg = args[i];
                    bound.put(vars[i], bound.containsKey(arg) ? bound.get(arg) : arg);
                }
            }
            cls = superClass;
        }
        Type type = bound.get(HttpCallBack.class.getTypeParameters()[0]);
        return type != null ? type : Object.class;
    }
}
