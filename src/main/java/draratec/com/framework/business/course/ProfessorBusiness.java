/*
 * Fetches a course's professors from the server and keeps them in the Professor table.
 * requestCourseProfessors posts the course request and gives the parsed list to a step that tags
 * each professor with the request's course id and media type and then saves them all.
 * getProfessors later reads rows back by that same pair, so the tagging must come before the save.
 * clearProfessors empties the table.
 */
package draratec.com.framework.business.course;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.List;

import draratec.com.framework.business.BaseBusiness;
import draratec.com.framework.models.database.Professor;
import draratec.com.framework.models.generic.CustomCallbackModel;
import draratec.com.framework.models.request.SingleCourseRequest;
import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * The professors of a course from the server, and those kept in the database.
 */
public class ProfessorBusiness extends BaseBusiness {

    /** for the database only **/
    public ProfessorBusiness() {
        super(null, null);
    }

    public ProfessorBusiness(Context context, OkHttpClient httpClient) {
        super(context, httpClient);
    }

    /** on 200 the professors are stored under the requested course before the model is answered **/
    public Call requestCourseProfessors(final SingleCourseRequest request, CustomCallbackModel<List<Professor>> callbackModel) {
        // The anonymous TypeToken subclass keeps the generic type List<Professor> for Gson, which
        // a plain class literal would lose to erasure.
        return post("/api/course/professors", request, parseInto(callbackModel, new TypeToken<List<Professor>>() {}.getType(),
                (List<Professor> professors) -> {
                    for (Professor professor : professors) {
                        // Overwrites whatever course id and media type the parsed professors had
                        // with the request's values, so getProfessors(courseId, mediaType) for
                        // that course finds exactly these rows.
                        professor.setCourseId(request.getCourseId());
                        professor.setMediaType(request.getMediaType());
                    }
                    FlowManager.getModelAdapter(Professor.class).saveAll(professors);
                    return professors;
                }));
    }

    public List<Professor> getProfessors(int courseId, String mediaType) {
        // Returns the rows that requestCourseProfessors stored for this course id and media type.
        return SQLite.from(Professor.class).where("`courseId`=?", courseId).where("`mediaType`=?", mediaType).queryList();
    }

    public void clearProfessors() {
        // Removes the stored professors of every course, not only one.
        SQLite.from(Professor.class).delete();
    }
}
