/*
 * Formats byte counts as short human-readable sizes.
 */
package com.jalrera.library.util;

import java.util.Locale;

public final class FileUtil {
    private FileUtil() {
    }

    /** For example 512B, 1.5KB, 12.3MB, 1.1GB. */
    public static String getSizeString(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // Example: 1536 gives 1.5, which stays in KB, so "1.5KB"; the units stop at TB, so 1024 TB
        // prints as "1024.0TB".
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps '.' as the decimal separator whatever the device locale.
        return String.format(Locale.US, "%.1f%s", size, units[unit]);
    }
}
