/*
 * Network methods go through BaseBusiness post and get with parseInto, and they need the
 * constructor that takes a context and a client. The other constructor leaves both null and serves
 * the database reads and writes. Server answers are written to the database before the callback
 * model sees them. Local reads either build a query from an ItemsListModel or filter downloads in
 * memory. A course is identified by its id together with its media type.
 */
package draratec.com.framework.business.course;

import android.content.Context;

import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.runtime.transaction.TransactionListener;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import draratec.com.framework.business.BaseBusiness;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.models.database.Professor;
import draratec.com.framework.models.generic.CustomCallbackModel;
import draratec.com.framework.models.generic.ItemsListModel;
import draratec.com.framework.models.request.CoursesListRequest;
import draratec.com.framework.models.response.CoursesPagedResponse;
import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * The course list from the server, and the courses kept in the database.
 */
public class CourseBusiness extends BaseBusiness {

    /** for the database only **/
    public CourseBusiness() {
        super(null, null);
    }

    public CourseBusiness(Context context, OkHttpClient httpClient) {
        super(context, httpClient);
    }

    /** one page of the user's courses; on 200 the courses are stored before the model is answered **/
    public Call requestCourseList(CoursesListRequest request, CustomCallbackModel<CoursesPagedResponse> callbackModel) {
        // On a 200 with courses, saveAll runs before parseInto hands the response to the model, so
        // code run from that callback already finds the courses stored. The response itself
        // becomes the model's item. Other codes or an unparseable body leave the item null and
        // save nothing.
        return post("/api/courses", request, parseInto(callbackModel, CoursesPagedResponse.class,
                (CoursesPagedResponse response) -> {
                    if (response.getCourses() != null)
                        FlowManager.getModelAdapter(Course.class).saveAll(response.getCourses());
                    return response;
                }));
    }

    public Call requestShortenedLink(String url, CustomCallbackModel<String> callbackModel) {
        // The address goes as the url query parameter, encoded by HttpUrl. The item is the
        // answer's link string, or null when that field is absent, the code is not 200 or the body
        // does not parse.
        return get(url("/api/shorten").addQueryParameter("url", url).build(), parseInto(callbackModel, JsonObject.class,
                (JsonObject answer) -> answer.has("link") ? answer.get("link").getAsString() : null));
    }

    public void getCoursesListAsyncWithProperties(ItemsListModel itemsListModel, TransactionListener<List<Course>> listener) {
        // The query runs asynchronously and its list goes to the listener; the method below runs
        // the same query and returns the list directly.
        query(Course.class, itemsListModel).queryListAsync(listener);
    }

    public List<Course> getCoursesListWithProperties(ItemsListModel itemsListModel) {
        return query(Course.class, itemsListModel).queryList();
    }

    /** the newest finished lecture download of each course edition, newest first **/
    public List<Download> getDownloadedCourses() {
        // Sorting by endDate descending before filtering means the first row seen for each course
        // and media type is its newest.
        List<Download> downloads = SQLite.from(Download.class).where("`status`=8").where("`lectureId`<>-1")
                .orderBy("`endDate`", false).queryList();
        List<Download> newestByCourse = new ArrayList<>();
        Set<String> courses = new HashSet<>();
        for (Download download : downloads) {
            // Set.add returns false for a key already seen, so later, older rows of the same
            // course and media type are skipped. Example: video downloads of course 12 ending at
            // 300 and 200, and an audio one ending at 100, give two rows: the video at 300 and the
            // audio at 100.
            if (courses.add(download.getCourseId() + download.getMediaType()))
                newestByCourse.add(download);
        }
        return newestByCourse;
    }

    public List<Course> getCourses() {
        return SQLite.from(Course.class).queryList();
    }

    public Course getCourse(int courseId, String mediaType) {
        // Both id and media type must match, so one course id can have a row per media type.
        // querySingle gives null when none matches.
        return SQLite.from(Course.class).where("`courseID`=?", courseId).where("`mediaType`=?", mediaType).querySingle();
    }

    /** the course row, and its lectures and professors when the course carries them **/
    public void saveCourse(Course course) {
        FlowManager.getModelAdapter(Course.class).save(course);
        if (course.getLectures() != null) {
            for (Lecture lecture : course.getLectures()) {
                // Each child gets the parent's id and media type before saving, so later lookups
                // by course and media type find it.
                lecture.setCourseId(course.getCourseID());
                lecture.setMediaType(course.getMediaType());
            }
            FlowManager.getModelAdapter(Lecture.class).saveAll(course.getLectures());
        }
        if (course.getProfessorsList() != null) {
            for (Professor professor : course.getProfessorsList()) {
                professor.setCourseId(course.getCourseID());
                professor.setMediaType(course.getMediaType());
            }
            FlowManager.getModelAdapter(Professor.class).saveAll(course.getProfessorsList());
        }
    }

    public void updateCourse(Course course) {
        // Unlike save in saveCourse, this only updates the course row and leaves lectures and
        // professors unchanged.
        FlowManager.getModelAdapter(Course.class).update(course);
    }

    public void clearCourses() {
        // No restriction is applied to the Course table, and the lecture and professor tables are
        // not touched here.
        SQLite.from(Course.class).delete();
    }
}
