/*
 * Encodes bytes as a single-line Base64 string using the platform encoder.
 */
package com.dordavan.sex.utils;

public class Base64 {

    /** Standard alphabet, no line breaks; "" for null. */
    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
