package com.jalrera.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Handles {@link ViewById}, {@link SaveState} and {@link HandleActivityResultOK} members of an
 * object's class and of its superclasses, whatever their access.
 */
public final class Injector {
    private static final Gson GSON = new Gson();

    private Injector() {
    }

    public static void injectViews(Object target, View root) {
        if (root == null) {
            return;
        }
        for (Field field : annotatedFields(target, ViewById.class)) {
            setField(field, target, root.findViewById(field.getAnnotation(ViewById.class).value()));
        }
    }

    public static void saveState(Object target, Bundle out) {
        for (Field field : annotatedFields(target, SaveState.class)) {
            out.putString(key(field), GSON.toJson(getField(field, target), field.getGenericType()));
        }
    }

    public static void restoreState(Object target, Bundle in) {
        for (Field field : annotatedFields(target, SaveState.class)) {
            String json = in.getString(key(field));
            if (json == null) {
                continue;
            }
            Object value = GSON.fromJson(json, field.getGenericType());
            Object current = getField(field, target);
            if (Modifier.isFinal(field.getModifiers()) && current != null && value != null && field.getType().isArray()) {
                // A final array keeps its instance; the saved elements are copied into it.
                System.arraycopy(value, 0, current, 0, Math.min(Array.getLength(value), Array.getLength(current)));
            } else {
                setField(field, target, value);
            }
        }
    }

    public static void dispatchActivityResultOK(Object target, int requestCode, Intent data) {
        Set<String> overridden = new HashSet<>();
        for (Class<?> c = target.getClass(); isScanned(c); c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                HandleActivityResultOK handle = method.getAnnotation(HandleActivityResultOK.class);
                // A non-private method met again in a superclass is the one already called.
                if (handle == null || handle.value() != requestCode
                        || !Modifier.isPrivate(method.getModifiers()) && !overridden.add(method.getName())) {
                    continue;
                }
                method.setAccessible(true);
                try {
                    method.invoke(target, data);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static boolean isScanned(Class<?> c) {
        if (c == null) {
            return false;
        }
        String name = c.getName();
        return !name.startsWith("android.") && !name.startsWith("java.");
    }

    private static List<Field> annotatedFields(Object target, Class<? extends java.lang.annotation.Annotation> annotation) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = target.getClass(); isScanned(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(annotation)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String key(Field field) {
        return field.getDeclaringClass().getName() + "#" + field.getName();
    }

    private static Object getField(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
