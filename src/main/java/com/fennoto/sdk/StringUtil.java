/*
 * isBlank treats null and whitespace-only text alike; logPrefix stamps the device's local time to
 * the millisecond, e.g. "[JWM 14:03:07.125]".
 */
package com.fennoto.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text checks and the prefix of the SDK's log lines.
 */
class StringUtil {
    static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    static String logPrefix() {
        return "[JWM " + new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + "]";
    }
}
