/*
 * A view-less, retained fragment that does the data work for MainActivity's screens. It builds
 * query models for courses and lectures, reads them through CourseBusiness and LectureBusiness,
 * and starts authenticated web requests. Their OkHttp callbacks post results to
 * DigitalLibraryFragment or CourseSearchFragment on the UI thread. Every callback returns early
 * when its call was canceled or the fragment has no activity. A 200 response calls
 * refreshSessionID before reading the callback model's item, and a 403 shows a credentials warning
 * on the current fragment. Logout ends in the app logout whether the request fails or succeeds.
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
import com.draratec.TGCviewer.accedoDev.activities.BaseActivity;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.fragments.ui.BaseFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.CourseSearchFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.DigitalLibraryFragment;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import draratec.com.framework.business.course.CourseBusiness;
import draratec.com.framework.business.course.LectureBusiness;
import draratec.com.framework.business.user.UserBusiness;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.models.database.Lecture_Table;
import draratec.com.framework.models.generic.CustomCallbackModel;
import draratec.com.framework.models.generic.ItemsListModel;
import draratec.com.framework.models.request.CoursesListRequest;
import draratec.com.framework.models.request.SingleCourseRequest;
import draratec.com.framework.models.response.CoursesPagedResponse;
import draratec.com.framework.utils.StringUtil;

public class MainPresenterFragment extends BasePresenterFragment {

    /**
     * Created on first use by getLectureBusiness and then reused for lecture queries and
     * single-course requests; setRetainInstance keeps it across activity recreation.
     */
    private LectureBusiness mLectureBusiness;

    /**
     * The arguments bundle is empty, because the fragment takes no parameters.
     */
    public static MainPresenterFragment newInstance() {
        Bundle bundle = new Bundle();
        MainPresenterFragment mainPresenterFragment = new MainPresenterFragment();
        mainPresenterFragment.setArguments(bundle);
        return mainPresenterFragment;
    }

    /**
     * Returning null gives the fragment no view, so it only holds logic and is never shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps it and its cached business object alive across
        // configuration changes. Callbacks therefore look up getActivity() when they run instead
        // of holding an activity reference.
        setRetainInstance(true);
    }

    /** loads the courses from the database asynchronously and hands them to the digital library **/
    public void getCoursesAsync(String mediaTypeFilter, String sortBy, String orderBy) {
        // Uses the same query model as the synchronous getCourses, but the result goes to
        // OnCoursesDbListSuccess instead of being returned.
        ItemsListModel itemsListModel = coursesByMediaTypeAndSortingQuery(mediaTypeFilter, sortBy, orderBy);

        new CourseBusiness().getCoursesListAsyncWithProperties(itemsListModel, new OnCoursesDbListSuccess());
    }

    /**
     * Synchronous counterpart of getCoursesAsync, which runs the database query on the calling
     * thread.
     */
    public List<Course> getCourses(String mediaTypeFilter, String sortBy, String orderBy) {
        ItemsListModel itemsListModel = coursesByMediaTypeAndSortingQuery(mediaTypeFilter, sortBy, orderBy);
        return new CourseBusiness().getCoursesListWithProperties(itemsListModel);
    }

    public List<Download> getDownloadedCourses() {
        return new CourseBusiness().getDownloadedCourses();
    }

    public List<Course> getCourses() {
        return new CourseBusiness().getCourses();
    }

    public Course getCourse(int courseId, String mediaType) {
        return new CourseBusiness().getCourse(courseId, mediaType);
    }

    /**
     * Restricts the mediaType column to mediaTypeFilter and maps the screen's sort key to a sort
     * field. Any sortBy other than the three cases leaves the model's default sort. sortBy must
     * not be null, because a switch on a null String throws NullPointerException.
     */
    private ItemsListModel coursesByMediaTypeAndSortingQuery(String mediaTypeFilter, String sortBy, String orderBy) {
        ItemsListModel itemsListModel = new ItemsListModel();
        itemsListModel.getPropertiesRestrictions().put(Lecture_Table.mediaType.getNameAlias().getName(), mediaTypeFilter);
        switch (sortBy) {
            case "LastAccessDate":
                itemsListModel.setSortBy("lastAccessLong");
                itemsListModel.setAscending(false);
                break;

            case "PurchaseDate":
                itemsListModel.setSortBy("purchaseLong");
                itemsListModel.setAscending(false);
                break;

            case "CourseTitle":
                // Title sorting uses the column's alias name, while the restriction above is keyed
                // by the plain name. No direction is set here, so it stays at the model default
                // unless orderBy sets it.
                itemsListModel.setSortBy(Lecture_Table.title.getNameAlias().getAliasName());
                break;
        }

        // orderBy overrides the direction the switch chose. For example, "PurchaseDate" with "Asc"
        // sorts purchaseLong ascending. Any other non-empty value, including "asc" in lower case,
        // sorts descending. A null or empty orderBy keeps the switch's choice.
        if (!StringUtil.stringIsNullOrEmpty(orderBy)) {
            if (orderBy.equals("Asc"))
                itemsListModel.setAscending(true);
            else
                itemsListModel.setAscending(false);
        }
        return itemsListModel;
    }

    /**
     * Receives the asynchronous course query result and hands it to the digital library page.
     */
    private class OnCoursesDbListSuccess implements TransactionListener<List<Course>> {

        @Override
        public void onResultReceived(List<Course> coursesDb) {
            // The transaction can finish after the fragment is detached, and then there is no
            // activity to update.
            MainActivity activity = (MainActivity) getActivity();
            if (activity == null)
                return;

            // The item at pager index 0 is cast to DigitalLibraryFragment, so the first page of
            // the sections pager must be that fragment.
            getActivity().runOnUiThread(() -> {
                ((DigitalLibraryFragment) activity.getSectionsPagerAdapter().getItem(0)).setUpdateCourses(coursesDb);
            });
        }

        /**
         * Returning true here, with hasResult also returning true, lets the transaction proceed
         * and passes every result, including an empty list, to onResultReceived.
         */
        @Override
        public boolean onReady(BaseTransaction<List<Course>> baseTransaction) {
            return true;
        }

        @Override
        public boolean hasResult(BaseTransaction<List<Course>> baseTransaction, List<Course> list) {
            return true;
        }
    }


    /** requests the course list from the web service for the digital library or the search screen **/
    public Call getCoursesList(final BaseFragment targetFragment, CoursesListRequest coursesListRequest, Boolean isClearAction) {
        // Authentication fields must be set on the request before it is sent.
        setAuthenticationRequest(coursesListRequest);
        CourseBusiness courseBusiness = new CourseBusiness(DraraTecApplication.getInstance(),DraraTecApplication.okHttpClient);
        Call call = null;
        // The target's type picks the callback. A BaseFragment that is neither of the two types
        // sends nothing, and the method returns null.
        if (targetFragment instanceof DigitalLibraryFragment) {
            call = courseBusiness.requestCourseList(coursesListRequest, new OnCoursesRequest((DigitalLibraryFragment) targetFragment, isClearAction));
            if(call != null){
                // Library calls are tagged with the activity class name and search calls with the
                // search tag, so each group can be found by its own tag. A null call is not
                // registered.
                DraraTecApplication.getInstance().addWebCall(call, getActivity().getClass().getName());
            }
        } else if (targetFragment instanceof CourseSearchFragment) {
            call = courseBusiness.requestCourseList(coursesListRequest, new OnSearchRequest((CourseSearchFragment) targetFragment, isClearAction));
            if(call != null){
                DraraTecApplication.getInstance().addWebCall(call, CourseSearchFragment.SEARCH_WEB_CALL_TAG);
            }
        }
        return  call;

    }

    /** this will start the web service call to retrieve the last course **/
    public Call getLastCourse(final BaseFragment targetFragment, SingleCourseRequest singleCourseRequest) {
        setAuthenticationRequest(singleCourseRequest);
        // The cast requires targetFragment to be a DigitalLibraryFragment; any other type throws
        // ClassCastException here.
        OnLastCourseRequest callbackModel = new OnLastCourseRequest((DigitalLibraryFragment) targetFragment);
        Call call = getLectureBusiness().requestSingleCourse(singleCourseRequest, callbackModel);
        DraraTecApplication.getInstance().addWebCall(call, getActivity().getClass().getName());
        return call;
    }

    /**
     * Session id and login come from the application's state, and OnLogoutRequest handles the
     * outcome.
     */
    public void userLogOut() {
        String sessionId = DraraTecApplication.getInstance().getAppStateInfo().getSessionId();
        String login = DraraTecApplication.getInstance().getAppStateInfo().getUserLogin();
        UserBusiness userBusiness = new UserBusiness(DraraTecApplication.getInstance(), DraraTecApplication.okHttpClient);
        Call call = userBusiness.logoutUser(login, sessionId,new OnLogoutRequest());
        DraraTecApplication.getInstance().addWebCall(call, getActivity().getClass().getName());
    }

    public List<Lecture> getLecturesByCourse(int courseId, String mediaType){
        ItemsListModel itemsListModel = lecturesByCourseQuery(courseId, mediaType);
        return getLectureBusiness().getLecturesList(itemsListModel);
    }

    /**
     * Builds the LectureBusiness once, on first use.
     */
    private LectureBusiness getLectureBusiness(){
        if(mLectureBusiness == null){
            mLectureBusiness = new LectureBusiness(DraraTecApplication.getInstance(),DraraTecApplication.okHttpClient);
        }
        return mLectureBusiness;
    }

    /**
     * Selects lectures of one course by index id and media type, sorted by lecture number
     * ascending.
     */
    private ItemsListModel lecturesByCourseQuery(int courseId, String mediaType) {
        ItemsListModel itemsListModel = new ItemsListModel();
        itemsListModel.setIndexId(courseId);
        itemsListModel.setSortBy(Lecture_Table.number.getNameAlias().getAliasName());
        itemsListModel.setAscending(true);
        itemsListModel.getPropertiesRestrictions().put(Lecture_Table.mediaType.getNameAlias().getName(), mediaType);
        return itemsListModel;
    }

    /**
     * Handles a library course-list response. mClearItems chooses whether the response goes to
     * clearUpdateCourseList or to updateCourseList.
     */
    private class OnCoursesRequest extends CustomCallbackModel<CoursesPagedResponse> implements okhttp3.Callback {

        private boolean mClearItems;
        private DigitalLibraryFragment mDigitalLibrary;
        OnCoursesRequest(DigitalLibraryFragment digitalLibraryFragment, boolean isClearAction) {
            mClearItems = isClearAction;
            mDigitalLibrary = digitalLibraryFragment;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            // Canceled calls end silently, so canceling registered calls on leaving a screen
            // produces no error UI.
            if(call.isCanceled()){
                return;
            }

            final MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null)
                return;

            // Connectivity is checked on the callback thread, before posting to the UI thread. The
            // posted block then picks the retry panel or the error dialog.
            boolean isOnline = NetworkStateUtil.isNetworkOnline(mainActivity);
            mainActivity.runOnUiThread(() -> {
                // online: offer a retry, offline: show the error dialog
                if(isOnline){
                    String errorMessage = getActivity().getString(R.string.data_network_error);
                    mainActivity.getErrorLoadingText().setText(errorMessage);
                    mainActivity.getProgressContainer().setVisibility(View.GONE);
                    mainActivity.getRetryContainer().setVisibility(View.VISIBLE);

                    mainActivity.showHideLoadingView("", true);
                } else{
                    mainActivity.showHideLoadingView(getString(R.string.data_network_error), false);

                    SimpleErrorDialogInfo errorInfo = new SimpleErrorDialogInfo();
                    errorInfo.setMessage(getString(R.string.em_default));
                    ((BaseActivity) getActivity()).showErrorDialog(errorInfo);
                }

            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            if(call.isCanceled()){
                return;
            }

            final MainActivity activity = (MainActivity) getActivity();
            if (activity == null)
                return;

            // Resolve authentication error.
            int code = response.code();
            // Only 200 and 403 are handled. Any other status code makes no UI change, and the
            // loading state stays as it was.
            switch (code) {

                case 200: //All is fine!
                    // The session id is refreshed before the response item is used.
                    refreshSessionID();
                    final CoursesPagedResponse coursesResponse = getItem();
                    getActivity().runOnUiThread(() -> {
                        // With isClearAction true the list is replaced through
                        // clearUpdateCourseList; otherwise the response is passed to
                        // updateCourseList.
                        if (!mClearItems)
                            mDigitalLibrary.updateCourseList(coursesResponse);
                        else
                            mDigitalLibrary.clearUpdateCourseList(coursesResponse);
                    });
                    break;

                case 403:
                    activity.getCurrentFragment().showCredentialsExpirationWarning();
                    break;
            }
        }

    }

    /**
     * Handles search responses. The constructor's isClearAction becomes mShowSuggestions: true
     * shows suggestions, false updates the result list.
     */
    private class OnSearchRequest extends CustomCallbackModel<CoursesPagedResponse> implements okhttp3.Callback {

        private CourseSearchFragment mCourseSearchFragment;
        private boolean mShowSuggestions;

        OnSearchRequest(CourseSearchFragment mCourseSearchFragment, boolean isClearAction) {
            this.mShowSuggestions = isClearAction;
            this.mCourseSearchFragment = mCourseSearchFragment;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            if(call.isCanceled()){
                return;
            }

            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null)
                return;

            // Unlike the library callback, there is no online check. Every non-canceled failure
            // shows the search server error dialog.
            mainActivity.showHideLoadingView(getString(R.string.data_network_error), false);

            SimpleErrorDialogInfo errorInfo = new SimpleErrorDialogInfo();
            errorInfo.setMessage(getString(R.string.search_server_error_text));
            ((BaseActivity) getActivity()).showErrorDialog(errorInfo);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            if(call.isCanceled()){
                return;
            }

            MainActivity activity = (MainActivity)getActivity();
            if(activity == null) {
               return;
            }

            // Resolve authentication error.
            int code = response.code();
            // The status codes are handled as in OnCoursesRequest: 200 updates the search screen,
            // 403 warns, and any other code is ignored.
            switch (code) {
                case 200: //All is fine!
                    refreshSessionID();
                    final CoursesPagedResponse coursesResponse = getItem();

                    getActivity().runOnUiThread(() -> {
                        if(mShowSuggestions){
                            mCourseSearchFragment.showSearchSuggestions(coursesResponse);
                        }else{
                            mCourseSearchFragment.updateCourseList(coursesResponse);
                        }
                    });
                    break;

                case 403:
                    activity.getCurrentFragment().showCredentialsExpirationWarning();
                    break;
            }

        }
    }

    /**
     * Fetches the last course from the web service, then loads that course's lectures from the
     * local database.
     */
    private class OnLastCourseRequest extends CustomCallbackModel<Course> implements okhttp3.Callback {

        private final DigitalLibraryFragment mDigitalLibrary;
        OnLastCourseRequest(DigitalLibraryFragment mDigitalLibrary) {
            this.mDigitalLibrary = mDigitalLibrary;
        }

        @Override
        public void onFailure(Call call, IOException e) {

            if(call.isCanceled()){
                return;
            }

            final MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity == null)
                return;

            // The failure handling matches OnCoursesRequest: a retry panel when online, or an
            // error dialog when offline.
            boolean isOnline = NetworkStateUtil.isNetworkOnline(mainActivity);
            mainActivity.runOnUiThread(() -> {
                // online: offer a retry, offline: show the error dialog
                if(isOnline){
                    String errorMessage = getActivity().getString(R.string.data_network_error);
                    mainActivity.getErrorLoadingText().setText(errorMessage);
                    mainActivity.getProgressContainer().setVisibility(View.GONE);
                    mainActivity.getRetryContainer().setVisibility(View.VISIBLE);

                    mainActivity.showHideLoadingView("", true);
                } else{
                    mainActivity.showHideLoadingView(getString(R.string.data_network_error), false);

                    SimpleErrorDialogInfo errorInfo = new SimpleErrorDialogInfo();
                    errorInfo.setMessage(getString(R.string.em_default));
                    ((BaseActivity) getActivity()).showErrorDialog(errorInfo);
                }

            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {

            if(call.isCanceled()){
                return;
            }

            MainActivity activity = (MainActivity)getActivity();
            if(activity == null) {
                return;
            }

            // Resolve authentication error.
            int code = response.code();
            switch (code) {
                case 200: //All is fine!
                    refreshSessionID();
                    final Course lastCourse = getItem();
                    // Lectures are read on the callback thread, keyed by the returned course's id
                    // and media type. The UI then receives the course and its lectures in one
                    // post.
                    final List<Lecture> lectures = getLecturesByCourse(lastCourse.getCourseID(), lastCourse.getMediaType());

                    getActivity().runOnUiThread(()-> {
                            mDigitalLibrary.updateLastLecture(lastCourse, lectures);
                    });
                    break;

                case 403:
                    activity.getCurrentFragment().showCredentialsExpirationWarning();
                    break;
            }

        }
    }

    /**
     * Logout ends the same way on failure and success, so the app logs out locally even when the
     * server request fails.
     */
    private class OnLogoutRequest implements okhttp3.Callback {

        @Override
        public void onFailure(Call call, IOException e) {

            if(call.isCanceled()){
                return;
            }

            final MainActivity activity = (MainActivity)getActivity();
            if(activity == null) {
                return;
            }

            // The loading view is hidden before appLogout.
            activity.showHideLoadingView("", false);
            activity.appLogout();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Closing the body releases the connection. It runs before the activity check, so the
            // body is closed even when the fragment is detached.
            response.body().close();
            final MainActivity activity = (MainActivity)getActivity();
            if(activity == null) {
                return;
            }

            activity.showHideLoadingView("", false);
            activity.appLogout();
        }
    }
}
