/*
 * Holds one download's state, both stored in the Downloads table and passed between Android
 * components as a Parcel. The protected constructor reads the fields in exactly the order that
 * writeToParcel writes them, and CREATOR connects the two for the framework. A new field must be
 * written and read at the same position. managerId, batchId and status are boxed so they can be
 * absent; they go through writeValue/readValue, which also carry null.
 */
package draratec.com.framework.models.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A download of a lecture or a guidebook: a row of the Downloads table. Parcelable so that the download
 * events carry the rows they are about.
 */
public class Download implements Parcelable {

    /**
     * This is the table's only primary key column, so each stored download has its own id.
     */
    private String downloadId;
    /**
     * Boxed so that a row never given a manager id reads back as null rather than 0. The setter
     * takes a primitive long, so once set the value cannot be set back to null through it.
     */
    private Long managerId;
    private Long batchId;
    /**
     * Boxed like managerId, so null means no status has been set yet. setStatus takes a primitive
     * int.
     */
    private Integer status;
    private int reason;
    private int totalProgress;
    private long downloadedBytes;
    private long totalSize;
    private String fileUri;
    private String url;
    private int lectureProgress;
    private String courseTitle;
    private String lectureTitle;
    private long startDate;
    private long endDate;
    private int courseId;
    private String mediaType;
    private boolean saveInSDCard;
    private int lectureId;
    private int number;
    private double lectureSize;
    private int lectureDuration;
    private boolean migrationLecture;

    public Download() {
    }

    /**
     * Each read must follow writeToParcel's order. A mismatch does not throw; it shifts every
     * later field. For example, swapping reason and totalProgress here would silently exchange
     * their values. readValue with Long's or Integer's class loader restores the boxed values,
     * null included.
     */
    protected Download(Parcel in) {
        downloadId = in.readString();
        managerId = (Long) in.readValue(Long.class.getClassLoader());
        batchId = (Long) in.readValue(Long.class.getClassLoader());
        status = (Integer) in.readValue(Integer.class.getClassLoader());
        reason = in.readInt();
        totalProgress = in.readInt();
        downloadedBytes = in.readLong();
        totalSize = in.readLong();
        fileUri = in.readString();
        url = in.readString();
        lectureProgress = in.readInt();
        courseTitle = in.readString();
        lectureTitle = in.readString();
        startDate = in.readLong();
        endDate = in.readLong();
        courseId = in.readInt();
        mediaType = in.readString();
        // A boolean travels as one byte, written as 1 or 0. Any non-zero byte reads back as true.
        saveInSDCard = in.readByte() != 0;
        lectureId = in.readInt();
        number = in.readInt();
        lectureSize = in.readDouble();
        lectureDuration = in.readInt();
        migrationLecture = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(downloadId);
        // writeValue writes a type tag before the value, so a null managerId, batchId or status
        // survives the round trip, which writeLong or writeInt could not do.
        dest.writeValue(managerId);
        dest.writeValue(batchId);
        dest.writeValue(status);
        dest.writeInt(reason);
        dest.writeInt(totalProgress);
        dest.writeLong(downloadedBytes);
        dest.writeLong(totalSize);
        dest.writeString(fileUri);
        dest.writeString(url);
        dest.writeInt(lectureProgress);
        dest.writeString(courseTitle);
        dest.writeString(lectureTitle);
        dest.writeLong(startDate);
        dest.writeLong(endDate);
        dest.writeInt(courseId);
        dest.writeString(mediaType);
        dest.writeByte((byte) (saveInSDCard ? 1 : 0));
        dest.writeInt(lectureId);
        dest.writeInt(number);
        dest.writeDouble(lectureSize);
        dest.writeInt(lectureDuration);
        dest.writeByte((byte) (migrationLecture ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    /**
     * Parcelable requires this field: the framework looks up this static CREATOR by name to
     * rebuild Download objects and arrays of them.
     */
    public static final Creator<Download> CREATOR = new Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel in) {
            return new Download(in);
        }

        @Override
        public Download[] newArray(int size) {
            return new Download[size];
        }
    };

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    /**
     * Returns null until setManagerId has been called or a stored non-NULL value has been loaded.
     */
    public Long getManagerId() {
        return managerId;
    }

    public void setManagerId(long managerId) {
        this.managerId = managerId;
    }

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public int getTotalProgress() {
        return totalProgress;
    }

    public void setTotalProgress(int totalProgress) {
        this.totalProgress = totalProgress;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getLectureProgress() {
        return lectureProgress;
    }

    public void setLectureProgress(int lectureProgress) {
        this.lectureProgress = lectureProgress;
    }

    public String getCourseTitle() {
        return courseTitle;
    }

    public void setCourseTitle(String courseTitle) {
        this.courseTitle = courseTitle;
    }

    public String getLectureTitle() {
        return lectureTitle;
    }

    public void setLectureTitle(String lectureTitle) {
        this.lectureTitle = lectureTitle;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public boolean getSaveInSDCard() {
        return saveInSDCard;
    }

    public void setSaveInSDCard(boolean saveInSDCard) {
        this.saveInSDCard = saveInSDCard;
    }

    public int getLectureId() {
        return lectureId;
    }

    public void setLectureId(int lectureId) {
        this.lectureId = lectureId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public double getLectureSize() {
        return lectureSize;
    }

    public void setLectureSize(double lectureSize) {
        this.lectureSize = lectureSize;
    }

    public int getLectureDuration() {
        return lectureDuration;
    }

    public void setLectureDuration(int lectureDuration) {
        this.lectureDuration = lectureDuration;
    }

    public boolean getMigrationLecture() {
        return migrationLecture;
    }

    public void setMigrationLecture(boolean migrationLecture) {
        this.migrationLecture = migrationLecture;
    }

}
