package com.raizlabs.android.dbflow;

/**
 * Stands in for DBFlow's StringUtils (the DBFlow runtime is served by no registry).
 */
public class StringUtils {

    public static boolean isNotNullOrEmpty(String value) {
        return value != null && value.length() > 0;
    }
}
