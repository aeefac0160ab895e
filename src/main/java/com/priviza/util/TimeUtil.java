package com.priviza.util;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Formats durations and points in time for messages, reports and report file names.
 */
public final class TimeUtil {

    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private TimeUtil() {
        throw new AssertionError("No instances");
    }

    /**
     * Formats a duration: "850ms" under a second, "1.2s" under a minute, else "2m 5s".
     *
     * @param millis the duration in milliseconds
     * @return the formatted duration
     */
    public static String formatMillis(final long millis) {
        // A negative duration also lands here, for example "-5ms".
        if (millis < 1000) {
            return millis + "ms";
        }
        if (millis < 60_000) {
            // Locale.ROOT keeps '.' as the decimal sign whatever the server locale. For example,
            // 1200 becomes "1.2s".
            return String.format(Locale.ROOT, "%.1fs", millis / 1000.0);
        }
        // There is no hour unit. 125_000 gives "2m 5s" and 3_600_000 gives "60m 0s".
        return (millis / 60_000) + "m " + (millis % 60_000 / 1000) + "s";
    }

    /**
     * Formats a point in time as "yyyy-MM-dd HH:mm:ss" in the local time zone.
     *
     * @param instant the point in time
     * @return the formatted timestamp
     */
    public static String formatTimestamp(final Instant instant) {
        return TIMESTAMP.format(instant);
    }

    /**
     * Formats how long ago a point in time was: "just now", "5m ago", "3h ago" or "2d ago".
     *
     * @param instant the point in time
     * @return the relative time
     */
    public static String formatRelative(final Instant instant) {
        // An instant in the future gives negative seconds and reads "just now". The units
        // truncate, so 7199 seconds is "1h ago".
        final long seconds = Duration.between(instant, Instant.now()).getSeconds();
        if (seconds < 60) {
            return "just now";
        }
        if (seconds < 3600) {
            return (seconds / 60) + "m ago";
        }
        if (seconds < 86_400) {
            return (seconds / 3600) + "h ago";
        }
        return (seconds / 86_400) + "d ago";
    }
}
