// Stand-in for the shared library's date helper: ISO-8601 UTC timestamps as WordML stores them.
package com.tf.common.util;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public final class DateUtil {
    private DateUtil() {
    }

    /** For example 2026-12-17T08:00:00Z. */
    public static String format(Date date) {
        return DateTimeFormatter.ISO_INSTANT.format(date.toInstant().truncatedTo(ChronoUnit.SECONDS));
    }
}
