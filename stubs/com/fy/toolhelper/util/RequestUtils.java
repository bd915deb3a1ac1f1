package com.fy.toolhelper.util;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the tool platform helper library's request reader, written from its callers in
 * this project: request parameters and run-tool JSON values, null when absent.
 */
public final class RequestUtils {
    private RequestUtils() {
    }

    public static String getStringParameter(HttpServletRequest request, String name) {
        return request.getParameter(name);
    }

    public static String getStringParameter(JSONObject json, String key) {
        return json.getString(key);
    }

    public static Integer getIntegerParameter(HttpServletRequest request, String name) {
        String value = getStringParameter(request, name);
        return ValidateUtils.validateString(value) ? Integer.valueOf(value.trim()) : null;
    }

    public static Long getLongParameter(HttpServletRequest request, String name) {
        String value = getStringParameter(request, name);
        return ValidateUtils.validateString(value) ? Long.valueOf(value.trim()) : null;
    }

    public static Boolean getBooleanParameter(HttpServletRequest request, String name) {
        String value = getStringParameter(request, name);
        return ValidateUtils.validateString(value) ? Boolean.valueOf(value.trim()) : null;
    }
}
