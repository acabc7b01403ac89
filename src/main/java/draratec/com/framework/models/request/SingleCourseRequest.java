/*
 * Names one course by id and media type on top of the credentials from BaseRequest;
 * LectureProgressRequest extends it for a single lecture.
 */
package draratec.com.framework.models.request;

/**
 * One course, with its lectures or its professors.
 */
public class SingleCourseRequest extends BaseRequest {

    /**
     * courseId and mediaType together pick the course, the same pair that appears in the Lecture
     * and Professor keys.
     */
    private int courseId;
    private String mediaType;

    public SingleCourseRequest(String userLogin, String userPassword, String sessionId) {
        super(userLogin, userPassword, sessionId);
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

}
