/*
 * Holds one lecture's progress for the server: the credentials and the course id and media type it
 * inherits through SingleCourseRequest, plus the lecture id, a progress value, a marked flag and
 * the last access date. Each field is set through its own setter after construction.
 */
package draratec.com.framework.models.request;

/**
 * The progress of one lecture of a course, kept by the server for the user.
 */
public class LectureProgressRequest extends SingleCourseRequest {

    private int lectureId;
    private int progress;
    private boolean isMarked;
    private String lastAccessDate;

    public LectureProgressRequest(String userLogin, String userPassword, String sessionId) {
        super(userLogin, userPassword, sessionId);
    }

    public int getLectureId() {
        return lectureId;
    }

    public void setLectureId(int lectureId) {
        this.lectureId = lectureId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Named getIsMarked, as Lecture's getter is, rather than isMarked.
     */
    public boolean getIsMarked() {
        return isMarked;
    }

    public void setIsMarked(boolean isMarked) {
        this.isMarked = isMarked;
    }

    /** "yyyy-MM-dd HH:mm:ss" **/
    public String getLastAccessDate() {
        return lastAccessDate;
    }

    /**
     * Stored as given; the format in the getter's comment is not enforced here.
     */
    public void setLastAccessDate(String lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
    }

}
