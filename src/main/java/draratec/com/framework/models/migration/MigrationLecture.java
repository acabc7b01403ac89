/*
 * Holds one row of the Migration table, filled by MigrationLecture_Adapter.loadFromCursor and
 * written back by its bindToContentValues. The row is keyed by lectureId, courseId and mediaType
 * together. Two fields are boxed types so that a NULL column survives as null instead of turning
 * into zero, and the file paths are plain strings copied to and from their columns as they are.
 */
package draratec.com.framework.models.migration;

/**
 * A lecture downloaded by an older install, to be copied in: a row of the Migration table.
 */
public class MigrationLecture {

    /**
     * Boxed so that a NULL column reads back as null; the adapter checks isNull before getInt.
     */
    private Integer lectureId;
    /**
     * Text here, unlike the int courseId of Lecture and Professor, so matching a course needs a
     * conversion such as 108 to "108"; FileUtils.getLectureName(String, String, String) takes it
     * directly.
     */
    private String courseId;
    private String mediaType;
    private String courseTitle;
    private String lectureTitle;
    /**
     * Boxed for the same reason as lectureId: a NULL fileSize column is read back as null.
     */
    private Long fileSize;
    private boolean inSDCard;
    private int lectureProgress;
    private int lectureDuration;
    private int number;
    private String srcFilePath;
    private String dstFilePath;

    public Integer getLectureId() {
        return lectureId;
    }

    public void setLectureId(Integer lectureId) {
        this.lectureId = lectureId;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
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

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Named getInSDCard rather than isInSDCard; the adapter calls it by this name.
     */
    public boolean getInSDCard() {
        return inSDCard;
    }

    public void setInSDCard(boolean inSDCard) {
        this.inSDCard = inSDCard;
    }

    public int getLectureProgress() {
        return lectureProgress;
    }

    public void setLectureProgress(int lectureProgress) {
        this.lectureProgress = lectureProgress;
    }

    public int getLectureDuration() {
        return lectureDuration;
    }

    public void setLectureDuration(int lectureDuration) {
        this.lectureDuration = lectureDuration;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getSrcFilePath() {
        return srcFilePath;
    }

    public void setSrcFilePath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
    }

    public String getDstFilePath() {
        return dstFilePath;
    }

    public void setDstFilePath(String dstFilePath) {
        this.dstFilePath = dstFilePath;
    }

}
