/*
 * Loads and stores course data for the course and player screens. Web requests are signed with the
 * user's credentials before they are sent. Most are then registered under the class name of the
 * current activity. Their answers come back on the HTTP client's thread, look up the activity at
 * that moment, and post their results to it on the UI thread. A 200 answer also updates the stored
 * session id. Database reads run on a plain thread or a DBFlow transaction and deliver their
 * results the same way, while the progress writes happen on the caller's thread.
 */
package com.draratec.TGCviewer.accedoDev.fragments.service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raizlabs.android.dbflow.runtime.transaction.BaseTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.TransactionListener;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.fragments.ui.LecturesFragment;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import draratec.com.framework.business.course.CourseBusiness;
import draratec.com.framework.business.course.LectureBusiness;
import draratec.com.framework.business.course.ProfessorBusiness;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.models.database.Lecture_Table;
import draratec.com.framework.models.database.Professor;
import draratec.com.framework.models.generic.CustomCallbackModel;
import draratec.com.framework.models.generic.ItemsListModel;
import draratec.com.framework.models.request.LectureProgressRequest;
import draratec.com.framework.models.request.SingleCourseRequest;
import draratec.com.framework.utils.StringUtil;

/**
 * Headless, retained fragment that loads one course for CourseActivity (server or database), its
 * lectures and professors and its share link, and saves lecture and course progress for
 * CourseActivity and PlayerActivity.
 */
public class CoursePresenterFragment extends BasePresenterFragment {

    /**
     * Seconds precision on a 24-hour clock; Locale.US keeps the digits ASCII whatever the device
     * locale is.
     */
    private static final String ACCESS_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Created lazily by getLectureBusiness and reused by the web calls and the database reads; the
     * retained instance keeps it across activity recreation.
     */
    private LectureBusiness mLectureBusiness;

    /**
     * The arguments bundle is empty; nothing is read back from it.
     */
    public static CoursePresenterFragment newInstance() {
        Bundle bundle = new Bundle();
        CoursePresenterFragment coursePresenterFragment = new CoursePresenterFragment();
        coursePresenterFragment.setArguments(bundle);
        return coursePresenterFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view: the fragment only holds logic.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Answers of calls in flight reach whichever activity the fragment is attached to then.
        setRetainInstance(true);
    }

    /** the course with its lectures from the web service; CourseActivity gets updateLectures **/
    public void getSingleCourse(SingleCourseRequest singleCourseRequest) {
        // The credentials and session must be set before the request is built into a call.
        setAuthenticationRequest(singleCourseRequest);
        Call call = getLectureBusiness().requestSingleCourse(singleCourseRequest, new OnSingleCourseRequest());
        addWebCall(call);
    }

    /** the course with its lectures and professors from the database; CourseActivity gets updateCourseOffline **/
    public void getSingleCourseDbAsync(final int courseId, final String mediaType) {
        // The database reads block, so they run off the UI thread, and the result is posted back
        // with runOnUiThread.
        new Thread(() -> {
            final Course course = new CourseBusiness().getCourse(courseId, mediaType);
            if (course != null) {
                // Lectures come sorted by number, ascending, and only for this media type;
                // professors are read with the no-argument ProfessorBusiness used for database
                // lookups.
                course.setLectures(getLectureBusiness().getLecturesList(lecturesByCourseQuery(courseId, mediaType)));
                course.setProfessorsList(new ProfessorBusiness().getProfessors(courseId, mediaType));
            }

            // The activity is fetched only after the reads finish, because the screen may have
            // been recreated or closed meanwhile; with none attached, the result is dropped.
            final CourseActivity activity = (CourseActivity) getActivity();
            if (activity == null)
                return;

            // A null course means the database has no such record, so the user gets the offline
            // retry dialog instead.
            activity.runOnUiThread(() -> {
                if (course != null)
                    activity.updateCourseOffline(course);
                else
                    activity.showRetryDialog(activity.getString(R.string.offline_toast_text));
            });
        }).start();
    }

    /** reloads the lectures from the database into the course and the lectures page, keeping the selection **/
    public void getLecturesByCourseAsync(int courseId, String mediaType) {
        getLectureBusiness().getLecturesListAsync(lecturesByCourseQuery(courseId, mediaType), new OnLecturesDbList());
    }

    /** the course's professors from the web service; CourseActivity gets updateProfessors **/
    public void getCourseProfessors(SingleCourseRequest singleCourseRequest) {
        setAuthenticationRequest(singleCourseRequest);
        // Unlike the database lookups, the web form needs the application and the shared OkHttp
        // client.
        ProfessorBusiness professorBusiness = new ProfessorBusiness(DraraTecApplication.getInstance(), DraraTecApplication.okHttpClient);
        Call call = professorBusiness.requestCourseProfessors(singleCourseRequest, new OnProfessorsRequest());
        addWebCall(call);
    }

    /** the short form of the course page link; CourseActivity gets shareCourse **/
    public void getShortenedLink(String pdpUrl) {
        // Unlike the other web calls, no credentials are added to this request.
        CourseBusiness courseBusiness = new CourseBusiness(DraraTecApplication.getInstance(), DraraTecApplication.okHttpClient);
        Call call = courseBusiness.requestShortenedLink(pdpUrl, new OnShortenedLinkRequest());
        addWebCall(call);
    }

    /**
     * Stores the lecture with the current time as its last access. With save, and online, its
     * progress also goes to the server. That call is not registered: it must neither cancel the
     * screen's call nor be cancelled when the screen closes.
     */
    public void updateLecture(Lecture lecture, boolean save) {
        // One timestamp serves both the local record and the server request, so the two agree.
        String accessDate = new SimpleDateFormat(ACCESS_DATE_FORMAT, Locale.US).format(new Date());
        lecture.setLastAccessDate(accessDate);
        // The local write happens on every call, whatever the save flag or network state.
        getLectureBusiness().updateLecture(lecture);

        if (save && NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance())) {
            // The fields are left null here and filled one by one below, starting with the
            // credentials.
            LectureProgressRequest request = new LectureProgressRequest(null, null, null);
            setAuthenticationRequest(request);
            request.setCourseId(lecture.getCourseId());
            request.setMediaType(lecture.getMediaType());
            request.setLectureId(lecture.getLectureId());
            request.setProgress(lecture.getProgress());
            request.setIsMarked(lecture.getIsMarked());
            request.setLastAccessDate(accessDate);
            getLectureBusiness().saveLectureProgress(request, new OnLectureProgressSaved());
        }
    }

    /** makes the lecture its course's last one, for the course order and the resume layer **/
    public void updateCourseProgress(Lecture lecture) {
        // The no-argument form reads and writes the database only.
        CourseBusiness courseBusiness = new CourseBusiness();
        Course course = courseBusiness.getCourse(lecture.getCourseId(), lecture.getMediaType());
        // With no stored course, neither the course nor the app state is touched.
        if (course == null)
            return;

        course.setLastAccessLong(StringUtil.getDateTimeStamp());
        course.setLastLecture(lecture);
        courseBusiness.updateCourse(course);

        // The app state is written to storage at once, so the resume layer still finds this
        // lecture after a restart.
        DraraTecApplication.getInstance().getAppStateInfo().setLastCourseLecture(course);
        DraraTecApplication.getInstance().saveAppStateInfo();
    }

    /**
     * With a null call or a detached fragment nothing is registered; otherwise the activity's
     * class name is the key that ties the call to that screen.
     */
    private void addWebCall(Call call) {
        if (call != null && getActivity() != null) {
            DraraTecApplication.getInstance().addWebCall(call, getActivity().getClass().getName());
        }
    }

    /**
     * Not synchronized; it is first reached from the caller's thread, or from the worker thread in
     * getSingleCourseDbAsync.
     */
    private LectureBusiness getLectureBusiness() {
        if (mLectureBusiness == null) {
            mLectureBusiness = new LectureBusiness(DraraTecApplication.getInstance(), DraraTecApplication.okHttpClient);
        }
        return mLectureBusiness;
    }

    /**
     * Example: course 12 with media type "audio" gives index id 12, sort by the number column's
     * alias ascending, and the restriction mediaType = "audio"; the sort takes the alias name and
     * the restriction the column name.
     */
    private ItemsListModel lecturesByCourseQuery(int courseId, String mediaType) {
        ItemsListModel itemsListModel = new ItemsListModel();
        itemsListModel.setIndexId(courseId);
        itemsListModel.setSortBy(Lecture_Table.number.getNameAlias().getAliasName());
        itemsListModel.setAscending(true);
        itemsListModel.getPropertiesRestrictions().put(Lecture_Table.mediaType.getNameAlias().getName(), mediaType);
        return itemsListModel;
    }

    /** the 403 answer: the current fragment warns and its OK signs the user out **/
    private void showCredentialsWarning(CourseActivity activity) {
        // With no current fragment the warning is silently dropped.
        if (activity.getCurrentFragment() != null) {
            activity.getCurrentFragment().showCredentialsExpirationWarning();
        }
    }

    private void showRetry(final CourseActivity activity) {
        // Answers arrive on the HTTP client's thread, so the dialog is posted to the UI thread.
        activity.runOnUiThread(() -> activity.showRetryDialog(activity.getString(R.string.data_network_error)));
    }

    /**
     * An answer for the course screen: on 200 the parsed item (null when the body was not one) goes
     * to onOk; a 403 warns that the credentials expired; any other answer or a failure offers the retry.
     */
    private abstract class CourseScreenRequest<T> extends CustomCallbackModel<T> {

        /**
         * Called on the HTTP client's thread; implementations must post any view work to the UI
         * thread.
         */
        abstract void onOk(CourseActivity activity, T item);

        @Override
        public void onFailure(Call call, IOException e) {
            // A cancelled call or a detached fragment ends quietly, with no dialog.
            CourseActivity activity = (CourseActivity) getActivity();
            if (call.isCanceled() || activity == null)
                return;

            showRetry(activity);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is closed at once; below, only the status code, which OkHttp keeps after
            // closing, and getItem are used.
            response.close();
            final CourseActivity activity = (CourseActivity) getActivity();
            if (call.isCanceled() || activity == null)
                return;

            switch (response.code()) {
                case 200:
                    // The session id is taken over only from successful answers.
                    refreshSessionID();
                    onOk(activity, getItem());
                    break;

                case 403:
                    showCredentialsWarning(activity);
                    break;

                default:
                    showRetry(activity);
                    break;
            }
        }
    }

    private class OnSingleCourseRequest extends CourseScreenRequest<Course> {

        @Override
        void onOk(final CourseActivity activity, final Course course) {
            // A 200 whose body did not parse as a course is treated like a failed answer.
            if (course == null) {
                showRetry(activity);
                return;
            }
            // A null lecture list becomes an empty one, so updateLectures never receives null.
            final List<Lecture> lectures = course.getLectures() != null ? course.getLectures() : new ArrayList<Lecture>();
            activity.runOnUiThread(() -> activity.updateLectures(course, lectures));
        }
    }

    private class OnProfessorsRequest extends CourseScreenRequest<List<Professor>> {

        @Override
        void onOk(final CourseActivity activity, List<Professor> item) {
            // As with lectures, a null list is replaced by an empty one.
            final List<Professor> professors = item != null ? item : new ArrayList<Professor>();
            activity.runOnUiThread(() -> activity.updateProfessors(professors));
        }
    }

    /**
     * A 403 gets no special handling here: any answer other than 200 with a non-empty link ends in
     * the share error.
     */
    private class OnShortenedLinkRequest extends CustomCallbackModel<String> {

        @Override
        public void onFailure(Call call, IOException e) {
            CourseActivity activity = (CourseActivity) getActivity();
            if (call.isCanceled() || activity == null)
                return;

            showShareError(activity);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            response.close();
            final CourseActivity activity = (CourseActivity) getActivity();
            if (call.isCanceled() || activity == null)
                return;

            final String link = getItem();
            // Example: a 200 whose link is empty still shows the share error, not the share sheet.
            if (response.code() == 200 && !StringUtil.stringIsNullOrEmpty(link)) {
                activity.runOnUiThread(() -> activity.shareCourse(link));
            } else {
                showShareError(activity);
            }
        }

        /**
         * The loading view is hidden first, so the error dialog does not sit on top of a spinner.
         */
        private void showShareError(CourseActivity activity) {
            activity.showHideLoadingView(null, false);
            SimpleErrorDialogInfo errorInfo = new SimpleErrorDialogInfo();
            errorInfo.setMessage(activity.getString(R.string.data_network_error));
            activity.showErrorDialog(errorInfo);
        }
    }

    private class OnLecturesDbList implements TransactionListener<List<Lecture>> {

        @Override
        public void onResultReceived(final List<Lecture> lectures) {
            // The activity is read when the transaction delivers, so a closed screen drops the
            // result.
            final CourseActivity activity = (CourseActivity) getActivity();
            // An empty result keeps the lectures shown rather than clearing the page.
            if (activity == null || lectures == null || lectures.isEmpty())
                return;

            activity.runOnUiThread(() -> {
                // The network is checked once per delivery, and every lecture gets the same
                // offline flag.
                boolean isOnline = NetworkStateUtil.isNetworkOnline(activity);
                for (Lecture lecture : lectures) {
                    lecture.setIsOffline(!isOnline);
                }

                // The course is updated before the page, and the page at index 1 of the pager is
                // taken to be the lectures page.
                activity.getCurrentCourse().setLectures(lectures);
                ((LecturesFragment) activity.getSectionsPagerAdapter().getItem(1)).setUpdateLectures(lectures);
            });
        }

        @Override
        public boolean onReady(BaseTransaction<List<Lecture>> baseTransaction) {
            // Always ready: the query starts as soon as the transaction runs.
            return true;
        }

        @Override
        public boolean hasResult(BaseTransaction<List<Lecture>> baseTransaction, List<Lecture> lectures) {
            // Every result, empty ones included, is passed on; onResultReceived does the
            // filtering.
            return true;
        }
    }

    private class OnLectureProgressSaved implements Callback {

        @Override
        public void onFailure(Call call, IOException e) {
            // The database already holds the progress; the next save sends it again.
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Closed before the code is read; OkHttp keeps the code after the body is closed.
            response.close();
            if (response.code() == 200) {
                // Other codes are ignored, just as failures are.
                refreshSessionID();
            }
        }
    }
}
