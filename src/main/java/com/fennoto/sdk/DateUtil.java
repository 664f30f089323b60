/*
 * Uses a fixed US locale so month and day names parse the same on any device. The String.valueOf
 * text is parsed, so a null value becomes "null" and yields null.
 */
package com.fennoto.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing for key validity times.
 */
class DateUtil {
    /** Parses the value's text with the pattern; null when it doesn't match. */
    static Date parseDate(Object value, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(String.valueOf(value));
        } catch (ParseException e) {
            return null;
        }
    }
}
