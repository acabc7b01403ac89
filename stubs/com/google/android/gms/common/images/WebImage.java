/*
 * Stand-in for Google Play services' WebImage (a cast device API; not served by any Maven
 * registry): an image the cast device shows, by URL.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
