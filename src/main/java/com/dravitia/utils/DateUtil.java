/*
 * Formats the current local time in two fixed patterns; Locale.US keeps the digits ASCII whatever
 * the phone's language, and a new formatter per call means threads share no SimpleDateFormat.
 */
package com.dravitia.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The current time as yyyy-MM-dd HH:mm:ss, which sorts as text in time order (alarm_time).
     */
    public static String getNowTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Today as yyyyMMdd: all digits, so it parses as an int that orders days (date_in).
     */
    public static String getNowDateStr() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
