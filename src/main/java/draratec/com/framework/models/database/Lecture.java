/*
 * Holds one lecture, both as a row the database layer reads and writes and as a server answer that
 * Gson parses. By default Gson skips the six transient fields, which keeps them out of parsed
 * answers; on every new instance they start as false, null or 0. toggleSelected flips the
 * selection for list screens that need the new value at once.
 */
package draratec.com.framework.models.database;

import draratec.com.framework.constants.StreamType;

/**
 * A lecture of a course: a row of the Lecture table, and the JSON the server sends.
 * The transient fields are list and player state that is neither stored nor sent.
 */
public class Lecture {

    private int lectureId;
    private int courseId;
    /**
     * Boxed so that a lecture whose JSON lacks a number stays null rather than 0. Code that
     * unboxes getNumber() has to allow for null.
     */
    private Integer number;
    private String title;
    private String description;
    private String mediaType;
    private String mediaID;
    private String streamingURL;
    private String imageURL;
    private double size;
    private int duration;
    /**
     * Seconds played. LectureBusiness.getLectureProgress returns this value, or 0 when the lecture
     * is not stored.
     */
    private int progress;
    private boolean isMarked;
    /**
     * Kept as the text that was received; it is never parsed into a time here.
     */
    private String lastAccessDate;
    /**
     * The JSON key is "downloadable", because Gson goes by the field name, even though the
     * accessors are named isLectureAbleToDownload and setLectureAbleToDownload.
     */
    private boolean downloadable;
    /**
     * Unlike Course.isOffline, this field is transient, so Gson ignores it even when the JSON
     * carries such a key.
     */
    private transient boolean isOffline;
    private transient boolean isSelected;
    private transient boolean descriptionVisible;
    private transient boolean lastLecture;
    /**
     * Null until set, since the enum field has no default value. Code that switches on
     * getStreamType() has to handle null.
     */
    private transient StreamType streamType;
    /**
     * Starts at 0 on each new instance and is never filled from JSON, so it means nothing until a
     * screen sets it.
     */
    private transient int onlineIndex;

    public int getLectureId() {
        return lectureId;
    }

    public void setLectureId(int lectureId) {
        this.lectureId = lectureId;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaID() {
        return mediaID;
    }

    public void setMediaID(String mediaID) {
        this.mediaID = mediaID;
    }

    public String getStreamingURL() {
        return streamingURL;
    }

    public void setStreamingURL(String streamingURL) {
        this.streamingURL = streamingURL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean getIsMarked() {
        return isMarked;
    }

    public void setIsMarked(boolean isMarked) {
        this.isMarked = isMarked;
    }

    public String getLastAccessDate() {
        return lastAccessDate;
    }

    public void setLastAccessDate(String lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
    }

    public boolean isLectureAbleToDownload() {
        return downloadable;
    }

    public void setLectureAbleToDownload(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setIsOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isDescriptionVisible() {
        return descriptionVisible;
    }

    public void setDescriptionVisible(boolean descriptionVisible) {
        this.descriptionVisible = descriptionVisible;
    }

    public boolean isLastLecture() {
        return lastLecture;
    }

    public void setLastLecture(boolean lastLecture) {
        this.lastLecture = lastLecture;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public int getOnlineIndex() {
        return onlineIndex;
    }

    public void setOnlineIndex(int onlineIndex) {
        this.onlineIndex = onlineIndex;
    }

    /** flips the selection and returns the new state **/
    public boolean toggleSelected() {
        isSelected = !isSelected;
        return isSelected;
    }

}
