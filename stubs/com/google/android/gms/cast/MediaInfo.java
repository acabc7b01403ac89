/*
 * Stand-in for Google Cast's MediaInfo (a cast device API; not served by any Maven registry):
 * what the app asks the cast device to play.
 */
package com.google.android.gms.cast;

public class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private int streamType;
    private MediaMetadata metadata;
    private String contentType;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    /** The media URL. */
    public String getContentId() {
        return contentId;
    }

    public int getStreamType() {
        return streamType;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public String getContentType() {
        return contentType;
    }

    public static class Builder {

        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public MediaInfo build() {
            return info;
        }
    }
}
