package draratec.com.framework.business.course;

import android.content.Context;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.runtime.transaction.TransactionListener;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.List;

import draratec.com.framework.business.BaseBusiness;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.models.generic.CustomCallbackModel;
import draratec.com.framework.models.generic.ItemsListModel;
import draratec.com.framework.models.request.LectureProgressRequest;
import draratec.com.framework.models.request.SingleCourseRequest;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

/**
 * One course with its lectures from the server, the lecture progress, and the lectures kept in the
 * database.
 */
public class LectureBusiness extends BaseBusiness {

    /** for the database only **/
    public LectureBusiness() {
        super(null, null);
    }

    public LectureBusiness(Context context, OkHttpClient httpClient) {
        super(context, httpClient);
    }

    /** the course with its lectures; on 200 the course and lectures are stored before the model is answered **/
    public Call requestSingleCourse(SingleCourseRequest request, CustomCallbackModel<Course> callbackModel) {
        return post("/api/course", request, parseInto(callbackModel, Course.class, (Course course) -> {
            new CourseBusiness().saveCourse(course);
            return course;
        }));
    }

    /** sends the lecture's progress, mark and last access date to the server **/
    public Call saveLectureProgress(LectureProgressRequest request, Callback callback) {
        return post("/api/lecture/progress", request, callback);
    }

    /** the lectures of the course given as the model's index id **/
    public List<Lecture> getLecturesList(ItemsListModel itemsListModel) {
        return lecturesOfCourse(itemsListModel).queryList();
    }

    public void getLecturesListAsync(ItemsListModel itemsListModel, TransactionListener<List<Lecture>> listener) {
        lecturesOfCourse(itemsListModel).queryListAsync(listener);
    }

    private Where<Lecture> lecturesOfCourse(ItemsListModel itemsListModel) {
        return query(Lecture.class, itemsListModel).where("`courseId`=?", itemsListModel.getIndexId());
    }

    /** the stored progress in seconds, 0 for a lecture not stored **/
    public int getLectureProgress(int lectureId, String mediaType) {
        Lecture lecture = SQLite.from(Lecture.class).where("`lectureId`=?", lectureId).where("`mediaType`=?", mediaType).querySingle();
        return lecture != null ? lecture.getProgress() : 0;
    }

    public void updateLecture(Lecture lecture) {
        FlowManager.getModelAdapter(Lecture.class).update(lecture);
    }

    public void clearLectures() {
        SQLite.from(Lecture.class).delete();
    }
}
