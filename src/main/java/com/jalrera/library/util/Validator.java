/*
 * Two input checks against precompiled patterns; matches() requires the whole string to match, and
 * null is rejected before any matching.
 */
package com.jalrera.library.util;

import java.util.regex.Pattern;

public final class Validator {
    /**
     * A 1, then one digit from 3 to 9, then nine more digits.
     */
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
    private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9]{6,16}");

    private Validator() {
    }

    /** A Chinese 11-digit mobile number. */
    public static boolean isMobile(String s) {
        return s != null && MOBILE.matcher(s).matches();
    }

    /** 6 to 16 letters or digits. */
    public static boolean isPassword(String s) {
        return s != null && PASSWORD.matcher(s).matches();
    }
}
