/*
 * Stand-in for the novoda download manager's Download (not served by any Maven registry): the
 * snapshot of one download handed to the ready checker and to the notification customisers.
 */
package com.novoda.downloadmanager;

public final class Download {

    private final long id;
    private final String title;
    private final long currentSize;
    private final long totalSize;

    public Download(long id, String title, long currentSize, long totalSize) {
        this.id = id;
        this.title = title;
        this.currentSize = currentSize;
        this.totalSize = totalSize;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    /** -1 while unknown. */
    public long getTotalSize() {
        return totalSize;
    }
}
