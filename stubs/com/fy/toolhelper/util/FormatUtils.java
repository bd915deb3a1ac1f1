package com.fy.toolhelper.util;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the tool platform helper library's format helper, written from its callers in this
 * project.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * The elements of a JSON array text as strings, else the comma-separated pieces, e.g.
     * ["MALE","FEMALE"] or MALE, FEMALE give MALE and FEMALE.
     */
    public static List<String> arrayStr2List(String arrayStr, boolean isTrim) {
        List<String> pieces = new ArrayList<>();
        if (arrayStr.trim().startsWith("[")) {
            for (Object element : JSONArray.parseArray(arrayStr)) {
                pieces.add(String.valueOf(element));
            }
        } else {
            pieces.addAll(Arrays.asList(arrayStr.split(",")));
        }
        if (isTrim) {
            pieces.replaceAll(String::trim);
        }
        return pieces;
    }

    /**
     * @return the constant of the enum whose name matches the text ignoring case, null when none
     */
    public static Enum<?> enumStrToEnum(String enumStr, Class<?> enumClass) {
        for (Object constant : enumClass.getEnumConstants()) {
            Enum<?> enumVal = (Enum<?>) constant;
            if (enumVal.name().equalsIgnoreCase(enumStr)) {
                return enumVal;
            }
        }
        return null;
    }
}
