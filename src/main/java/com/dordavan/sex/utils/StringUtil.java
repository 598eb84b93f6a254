package com.dordavan.sex.utils;

import java.util.UUID;

public class StringUtil {

    /** Digits 0-9 only, at least one. */
    public static boolean isNumber(String str) {
        return str.matches("[0-9]+");
    }

    /** Length counting each non-ASCII (e.g. Chinese) character as 2. */
    public static int length(String str) {
        int len = 0;
        for (int i = 0; i < str.length(); i++) {
            len += str.charAt(i) < 128 ? 1 : 2;
        }
        return len;
    }

    /** "999+" above 999. */
    public static String getCountStr(long count) {
        return count > 999 ? "999+" : String.valueOf(count);
    }

    /** A random non-negative number for unique file names. */
    public static long createUUID() {
        return UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
    }
}
