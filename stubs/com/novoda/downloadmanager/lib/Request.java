/*
 * Stand-in for the novoda download manager's Request (not served by any Maven registry): what to
 * fetch, where to write it, on which networks, and whether a notification shows.
 */
package com.novoda.downloadmanager.lib;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class Request {

    final Uri uri;
    String title = "";
    private String dirType;
    private String subPath;
    private File publicDir;
    private String publicName;
    private int networkTypes = ~0;
    private boolean allowMetered = true;
    boolean allowRoaming = true;
    int visibility;
    boolean resume;

    public Request(Uri uri) {
        this.uri = uri;
    }

    public Request setTitle(CharSequence title) {
        this.title = String.valueOf(title);
        return this;
    }

    /** The file goes to new File(context.getFilesDir(), dirType + "/" + subPath). */
    public Request setDestinationInInternalFilesDir(String dirType, String subPath) {
        this.dirType = dirType;
        this.subPath = subPath;
        return this;
    }

    /** The file goes to new File(dir, name). */
    public Request setDestinationInExternalPublicDir(File dir, String name) {
        publicDir = dir;
        publicName = name;
        return this;
    }

    public Request setAllowedOverMetered(boolean allow) {
        allowMetered = allow;
        return this;
    }

    /** Bit flags: 1 mobile, 2 Wi-Fi. */
    public Request setAllowedNetworkTypes(int flags) {
        networkTypes = flags;
        return this;
    }

    public Request setAllowedOverRoaming(boolean allow) {
        allowRoaming = allow;
        return this;
    }

    /** 0 shows the queued and downloading notifications, 2 hides them. */
    public Request setNotificationVisibility(int visibility) {
        this.visibility = visibility;
        return this;
    }

    /** A paused or interrupted download goes on from the bytes already in its file. */
    public Request alwaysAttemptResume() {
        resume = true;
        return this;
    }

    File destination(Context context) {
        return publicDir != null ? new File(publicDir, publicName) : new File(context.getFilesDir(), dirType + "/" + subPath);
    }

    /** Mobile networks not allowed, or metered ones not allowed. */
    boolean wifiOnly() {
        return (networkTypes & 1) == 0 || !allowMetered;
    }
}
