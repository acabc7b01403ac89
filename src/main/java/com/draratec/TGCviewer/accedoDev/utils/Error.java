package com.draratec.TGCviewer.accedoDev.utils;

import android.util.Log;

/**
 * The one place where caught exceptions end: each is logged with the method it was caught in and
 * the class of the object that caught it.
 */
public class Error {

    private static final String TAG = "DraraTec";

    public static void handleException(String where, Exception exception, Object source) {
        String sourceName = source == null ? "" : source.getClass().getName();
        Log.e(TAG, where + " in " + sourceName, exception);
    }
}
