package com.torbenix.ejoysdk.utils;

public class StringUtil {

    /**
     * Joins two path parts with exactly one '/' between them. An empty part yields the other.
     */
    public static String joinPath(String base, String path) {
        if (base == null || base.isEmpty()) {
            return path == null ? "" : path;
        }
        if (path == null || path.isEmpty()) {
            return base;
        }
        String head = base;
        while (head.endsWith("/")) {
            head = head.substring(0, head.length() - 1);
        }
        return head + "/" + trimSeparator(path);
    }

    /**
     * Removes the leading and trailing '/' of a path.
     */
    public static String trimSeparator(String path) {
        if (path == null) {
            return "";
        }
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }
}
