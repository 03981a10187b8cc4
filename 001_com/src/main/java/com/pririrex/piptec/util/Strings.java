package com.pririrex.piptec.util;

import java.util.Locale;

public class Strings {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private Strings() {
    }

    /**
     * A size in bytes in the largest unit (1024 based) that keeps it at 1 or more, with one
     * decimal above bytes: 512 gives "512 B", 1258291 gives "1.2 MB".
     */
    public static String sizeToStr(long size) {
        int unit = 0;
        double value = size;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + " " + UNITS[0] : String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }
}
