/*
 * Formats dates as strings with SimpleDateFormat, in the device's default locale.
 */
package com.velvotro.paperscan.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * 按指定格式格式化时间，如 "MM-dd HH:mm"
     */
    public static String date2String(Date date, String pattern) {
        // A fresh formatter per call means no SimpleDateFormat, which is not thread-safe, is
        // shared between threads. An invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * 格式化到秒：yyyy-MM-dd HH:mm:ss
     */
    public static String date2StringBySecond(Date date) {
        return date2String(date, "yyyy-MM-dd HH:mm:ss");
    }
}
