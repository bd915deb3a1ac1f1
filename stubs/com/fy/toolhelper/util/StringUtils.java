package com.fy.toolhelper.util;

/**
 * Stand-in for the tool platform helper library's string helper, written from its callers in this
 * project.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Joins the String.valueOf of each value with nothing between, e.g. ("aid", "=", 9) gives "aid=9".
     */
    public static String concatAsStr(Object... values) {
        StringBuilder result = new StringBuilder();
        for (Object value : values) {
            result.append(value);
        }
        return result.toString();
    }
}
