/*
 * Holds one page of the course list with the page count and course count that came with it.
 */
package draratec.com.framework.models.response;

import draratec.com.framework.models.database.Course;
import java.util.List;

/**
 * One page of the course list.
 */
public class CoursesPagedResponse {

    private int pagesNumber;
    private int coursesNumber;
    /**
     * Null when the answer holds no list, so callers must check before iterating.
     */
    private List<Course> courses;

    public int getPagesNumber() {
        return pagesNumber;
    }

    public void setPagesNumber(int pagesNumber) {
        this.pagesNumber = pagesNumber;
    }

    public int getCoursesNumber() {
        return coursesNumber;
    }

    public void setCoursesNumber(int coursesNumber) {
        this.coursesNumber = coursesNumber;
    }

    public List<Course> getCourses() {
        return courses;
    }

    public void setCourses(List<Course> courses) {
        this.courses = courses;
    }

}
