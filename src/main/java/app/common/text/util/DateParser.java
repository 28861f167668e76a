package app.common.text.util;

import java.util.Calendar;

/**
 * Helpers for the fixed-position date strings yyyyMMdd[HHmm[ss]].
 */
public class DateParser {

    /**
     * Sets field of c to the number in s.substring(from, to).
     */
    public static void setField(String s, int from, int to, Calendar c, int field) {
        c.set(field, Integer.parseInt(s.substring(from, to)));
    }

    /**
     * Appends s.substring(from, to) and then sep to b.
     */
    public static void appendPart(String s, int from, int to, StringBuilder b, String sep) {
        b.append(s, from, to).append(sep);
    }

    public static StringBuilder separator(String s) {
        return new StringBuilder(s);
    }
}
