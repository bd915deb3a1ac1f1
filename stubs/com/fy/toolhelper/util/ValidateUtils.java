package com.fy.toolhelper.util;

/**
 * Stand-in for the tool platform helper library's validation helper, written from its callers in
 * this project.
 */
public final class ValidateUtils {
    private ValidateUtils() {
    }

    /**
     * @return true for a non-null string with non-blank text
     */
    public static boolean validateString(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
