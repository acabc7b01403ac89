/*
 * Holds the fields of one professor row, filled by Professor_Adapter.loadFromCursor and written
 * back by its bindToContentValues. It does no checks, so any string may be null and the ints stay
 * zero until set.
 */
package draratec.com.framework.models.database;

/**
 * A professor of a course: a row of the professor table.
 */
public class Professor {

    /**
     * professorId, courseId and mediaType together form the row's primary key, so one professor is
     * stored once per course and media type.
     */
    private int professorId;
    private int courseId;
    private String mediaType;
    /**
     * Either name may be null; StringUtil.produceProfessorFullName treats a null part as empty.
     */
    private String firstName;
    private String lastName;
    private String bio;
    private String imageURL;

    public int getProfessorId() {
        return professorId;
    }

    public void setProfessorId(int professorId) {
        this.professorId = professorId;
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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

}
