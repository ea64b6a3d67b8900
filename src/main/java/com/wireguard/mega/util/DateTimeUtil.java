/*
 * Turns epoch times into display strings in the device's default time zone, using either a
 * minute-precision pattern or a month.day.year pattern. Each call builds a fresh SimpleDateFormat,
 * so no formatter is shared between calls or threads.
 */
package com.wireguard.mega.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {

    /**
     * Expects milliseconds since the epoch, unlike the seconds-based methods below.
     */
    public static String formatMillis(long millis){
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return simpleDateFormat.format(new Date(millis));
    }

    public static String formatSeconds(long seconds){
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return simpleDateFormat.format(new Date(seconds * 1000L));
    }

    public static String formatDateSec(long seconds){
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM.dd.yyyy");
        return simpleDateFormat.format(new Date(seconds * 1000L));
    }

    /**
     * Multiplying by the long 1000L widens the int before the product, so a value such as
     * 2,000,000,000 seconds does not overflow int.
     */
    public static String formatDateSec(int seconds){
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM.dd.yyyy");
        return simpleDateFormat.format(new Date(seconds * 1000L));
    }

    public static String convertTimeStampToDate(long lSysTime) {
        // lSysTime is in seconds and already a long, so the product stays in long range.
        Date date = new Date(lSysTime * 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        return simpleDateFormat.format(date);
    }
}
