package com.jalvivio.client.android.util;

public class StringUtil {

    /**
     * Returns the trimmed string, or null when it is null or blank.
     */
    public static String trimOrNull(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.length() == 0 ? null : s;
    }

}
