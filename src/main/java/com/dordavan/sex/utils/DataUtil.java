/*
 * Formats Unix timestamps into display strings using three shared SimpleDateFormat patterns in the
 * default time zone.
 */
package com.dordavan.sex.utils;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DataUtil {

    private static DateFormat format_show_date = new SimpleDateFormat("M-dd");
    private static DateFormat format_date      = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Takes seconds since the epoch.
     */
    public static String parseTimeToDate(long time) {
        // Converts seconds to the milliseconds that Date expects; for example, 90 seconds becomes
        // 90000 ms.
        Date dDate = new Date(time * 1000);
        return format_date.format(dDate);
    }

    public static String parseShowTime(long time) {
        Date dDate = new Date(time * 1000);
        return format_show_date.format(dDate);
    }

    private static DateFormat format_time = new SimpleDateFormat("MM-dd HH:mm");

    public static String parseTimeToMinute(long time) {
        Date dDate = new Date(time * 1000);
        return format_time.format(dDate);
    }

    public static String parseTime(long time) {
        // Unlike the other methods, this one takes milliseconds and passes them to Date unchanged.
        Date dDate = new Date(time);
        return format_time.format(dDate);
    }

}
