/*
 * Converts a LocalDateTime into a Date in the JVM's default time zone, or into a yyyy-MM-dd
 * HH:mm:ss string.
 */
package util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DateUtil {

    /**
     * DateTimeFormatter is immutable, so this one shared instance is safe to use from any thread.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * LocalDateTime 转为系统时区的 Date
     */
    public static Date formatLocalDateTimeToDate(LocalDateTime localDateTime) {
        // The result shifts with the JVM's default zone; the same local time maps to different
        // instants on machines set to different zones.
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * LocalDateTime 转为 yyyy-MM-dd HH:mm:ss 字符串
     */
    public static String formatLocalDateTimeToString(LocalDateTime localDateTime) {
        return localDateTime.format(DATE_TIME_FORMATTER);
    }
}
