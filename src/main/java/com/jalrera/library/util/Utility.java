/*
 * Static helpers used across the library: closing streams quietly, converting dp to pixels,
 * reading and writing whole streams as UTF-8 text, walking a Context's wrappers to an Activity,
 * null-tolerant hashing and integer parsing, and reflective method calls up the class chain.
 * readAll and streamToString both copy in 8192-byte chunks and decode through utf8. They differ on
 * errors: fileToString lets a read error escape, while streamToString keeps the partial data.
 * Every public method is static, and the private constructor prevents instances.
 */
package com.jalrera.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.Nullable;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

public final class Utility {
    private Utility() {
    }

    /**
     * A null argument is ignored, and an IOException from close is swallowed, so this can sit in a
     * finally block without replacing an exception already in flight.
     */
    public static void close(@Nullable Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 3 dp at density 2.0 gives 6, and 1 dp at density
     * 1.5 gives 1.5, which rounds to 2.
     */
    public static int dp2px(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Opening or reading errors propagate to the caller as IOException, unlike streamToString.
     */
    public static String fileToString(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            // Runs even when readAll throws, so the file handle is released on every path.
            close(in);
        }
    }

    /** Reads the stream as UTF-8 and closes it; on a read error returns what was read. */
    public static String streamToString(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Copies until read returns -1 at end of stream; only the n bytes actually read are
            // written, since a read may fill less than the buffer.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException ignored) {
            // keep what was read
        } finally {
            close(in);
        }
        return utf8(out);
    }

    /** Writes s as UTF-8 and closes the stream. */
    public static void stringToStream(String s, OutputStream out) {
        try {
            out.write(s.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            // The error is only printed, so the caller gets no signal that the write failed; the
            // finally block still closes the stream.
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return utf8(out);
    }

    private static String utf8(ByteArrayOutputStream out) {
        try {
            return out.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this wraps a checked exception that
            // cannot occur in practice.
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    public static Activity getActivity(Context context) {
        // An Activity is itself a ContextWrapper, so it is recognised inside the loop. Each step
        // unwraps one base context, and a context that is not a wrapper, including null, ends the
        // walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static int hashCodeSafely(@Nullable Object o) {
        return o == null ? 0 : o.hashCode();
    }

    /** 0 when s is not an integer. */
    public static int stringToInt(@Nullable String s) {
        try {
            // Trims before parsing, so " 42 " gives 42. Null gives 0, and out-of-range text such
            // as "99999999999" throws NumberFormatException, which also yields 0.
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Calls the method, whatever its access, declared by target's class or a superclass; returns
     * defaultValue when it cannot be called or throws.
     */
    public static Object invokeMethod(Object target, String name, Class<?>[] types, Object[] args,
                                      Object defaultValue) {
        if (target == null) {
            return defaultValue;
        }
        // Starts at the runtime class and climbs, because getDeclaredMethod sees only methods
        // declared by that exact class, not inherited ones. If no class up to Object declares the
        // method, the loop ends and defaultValue is returned.
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Method method = cls.getDeclaredMethod(name, types);
                // Lifts access checks so private and protected methods can be called too.
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException | RuntimeException e) {
                // An exception thrown by the called method arrives wrapped in
                // InvocationTargetException, a ReflectiveOperationException, so it also ends here
                // with defaultValue.
                e.printStackTrace();
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
