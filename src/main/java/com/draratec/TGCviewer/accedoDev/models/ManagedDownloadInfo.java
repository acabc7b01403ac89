package com.draratec.TGCviewer.accedoDev.models;

/**
 * One row of the grouped download list: a course header (course id and media type) or a lecture
 * download (download manager id and status), both named by their download id.
 */
public class ManagedDownloadInfo {

    private final boolean mIsHeader;
    private final String mDownloadId;
    private int mCourseId;
    private String mMediaType;
    private Long mManagerId;
    private Integer mStatus;

    /** a course header **/
    public ManagedDownloadInfo(boolean isHeader, String downloadId, int courseId, String mediaType) {
        mIsHeader = isHeader;
        mDownloadId = downloadId;
        mCourseId = courseId;
        mMediaType = mediaType;
    }

    /** a lecture download **/
    public ManagedDownloadInfo(boolean isHeader, String downloadId, Long managerId, Integer status) {
        mIsHeader = isHeader;
        mDownloadId = downloadId;
        mManagerId = managerId;
        mStatus = status;
    }

    public boolean isHeader() {
        return mIsHeader;
    }

    public String getDownloadId() {
        return mDownloadId;
    }

    public int getCourseId() {
        return mCourseId;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public Long getManagerId() {
        return mManagerId;
    }

    public Integer getStatus() {
        return mStatus;
    }
}
