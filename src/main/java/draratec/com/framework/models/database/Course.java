/*
 * Holds one course both as a database row and as a server answer that Gson parses. The scalar
 * fields are the stored columns. lastLecture, lectures and professorsList arrive only through the
 * JSON and are filled in by the parser. jsonToItem builds an instance from text, and toString
 * gives the title so list widgets can show a course directly.
 */
package draratec.com.framework.models.database;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import java.util.List;

/**
 * A course of the catalogue: a row of the Course table, and the JSON the server sends.
 */
public class Course {

    /**
     * Together with mediaType this forms the Course table's primary key, so the same id can be
     * stored once for each media type.
     */
    private int courseID;
    private String title;
    private String mediaType;
    private String imageURL;
    private String partnerImageHighURL;
    private String guidebookURL;
    private String pdpUrl;
    private String description;
    private String professors;
    private String professorNames;
    private String professorsNumber;
    private int lectureCount;
    private long lastAccessLong;
    private long purchaseLong;
    /**
     * This is not a column of the Course table, so a course read back from the database has it
     * false until something sets it.
     */
    private boolean isOffline;
    /**
     * Course_Adapter stores neither this nor the two lists below, so on a course loaded from the
     * database they are null.
     */
    private Lecture lastLecture;
    private List<Lecture> lectures;
    private List<Professor> professorsList;

    public int getCourseID() {
        return courseID;
    }

    public void setCourseID(int courseID) {
        this.courseID = courseID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getPartnerImageHighURL() {
        return partnerImageHighURL;
    }

    public void setPartnerImageHighURL(String partnerImageHighURL) {
        this.partnerImageHighURL = partnerImageHighURL;
    }

    public String getGuidebookURL() {
        return guidebookURL;
    }

    public void setGuidebookURL(String guidebookURL) {
        this.guidebookURL = guidebookURL;
    }

    public String getPdpUrl() {
        return pdpUrl;
    }

    public void setPdpUrl(String pdpUrl) {
        this.pdpUrl = pdpUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProfessors() {
        return professors;
    }

    public void setProfessors(String professors) {
        this.professors = professors;
    }

    public String getProfessorNames() {
        return professorNames;
    }

    public void setProfessorNames(String professorNames) {
        this.professorNames = professorNames;
    }

    public String getProfessorsNumber() {
        return professorsNumber;
    }

    public void setProfessorsNumber(String professorsNumber) {
        this.professorsNumber = professorsNumber;
    }

    public int getLectureCount() {
        return lectureCount;
    }

    public void setLectureCount(int lectureCount) {
        this.lectureCount = lectureCount;
    }

    public long getLastAccessLong() {
        return lastAccessLong;
    }

    public void setLastAccessLong(long lastAccessLong) {
        this.lastAccessLong = lastAccessLong;
    }

    public long getPurchaseLong() {
        return purchaseLong;
    }

    public void setPurchaseLong(long purchaseLong) {
        this.purchaseLong = purchaseLong;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setIsOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    public Lecture getLastLecture() {
        return lastLecture;
    }

    public void setLastLecture(Lecture lastLecture) {
        this.lastLecture = lastLecture;
    }

    public List<Lecture> getLectures() {
        return lectures;
    }

    public void setLectures(List<Lecture> lectures) {
        this.lectures = lectures;
    }

    public List<Professor> getProfessorsList() {
        return professorsList;
    }

    public void setProfessorsList(List<Professor> professorsList) {
        this.professorsList = professorsList;
    }

    /** parses a course from its JSON, or returns null when the text is not a course **/
    public static Course jsonToItem(String json) {
        // Gson fills fields by matching JSON keys to these field names, so renaming a field
        // silently stops it from being filled. Missing keys leave defaults (0, false, null). Only
        // malformed text is caught; well-formed JSON of another shape still gives a Course with
        // its fields at their defaults.
        try {
            return new Gson().fromJson(json, Course.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /** the title, which the search suggestions show and write into the search box **/
    @Override
    public String toString() {
        // This can be null for a course whose JSON had no title.
        return title;
    }

}
