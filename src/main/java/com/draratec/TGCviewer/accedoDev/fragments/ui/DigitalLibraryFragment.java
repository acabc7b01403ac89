/*
 * Shows the user's course library as a paged grid with All/Video/Audio filter segments, a sort
 * popup, pull-to-refresh, a sliding "resume last lecture" layer and, on tablets, a collapsible
 * promo banner. Online, requestCourseList builds a CoursesListRequest from the shared sort, filter
 * and page fields and hands it, with this fragment, to the activity's data fragment. Offline,
 * getCoursesAsync is called on the data fragment with the same filter and sort instead. Responses
 * come in through updateCourseList, clearUpdateCourseList or setUpdateCourses, which refill the
 * adapter and the tab count. onCreate must size the grid before onCreateView builds it, and
 * onCreateView must create the adapter before onResume reads it.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.gson.Gson;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.activities.BaseActivity;
import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.adapters.CourseListAdapter;
import com.draratec.TGCviewer.accedoDev.adapters.SortDigitalLibraryAdapter;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureEvents;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.models.SegmentedButton;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.models.SortSpinnerItem;
import com.draratec.TGCviewer.accedoDev.utils.AnimationHelpers;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;
import com.draratec.TGCviewer.accedoDev.utils.Tools;
import com.draratec.TGCviewer.accedoDev.widgets.EndlessScrollListener;
import com.draratec.TGCviewer.accedoDev.widgets.ResumeLectureSlidingLayer;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import draratec.com.framework.business.course.LectureBusiness;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.models.request.CoursesListRequest;
import draratec.com.framework.models.request.SingleCourseRequest;
import draratec.com.framework.models.response.CoursesPagedResponse;
import draratec.com.framework.utils.StringUtil;

/**
 * Represents all courses the user has downloaded or purchased.
 * Use the {@link DigitalLibraryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DigitalLibraryFragment extends BaseFragment {

    /********** Constants **********/
    private final String PROMO_IMAGE_URL = "https://images.example/banner/high/ipadbanner.jpg";
    /**
     * Popup width in dp; setSpinner converts it to pixels with the screen density before giving it
     * to the PopupWindow.
     */
    private final int SORT_DROPDOWN_WIDTH = 190;

    /********** Controls **********/
    private FrameLayout mNoContentLayout;
    private RecyclerView mRecyclerView;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Its onLoadMore fetches the next page while pages remain; resetEndlessScrollValues also
     * resets this listener's own counters.
     */
    private RecyclerViewEndlessScrollListener mRecyclerViewEndlessScroll;
    private CourseListAdapter mRecyclerAdapter;
    /**
     * Null means not yet computed. setTotalColumnsPages fills it only while it is null, and
     * onCreateView reads it for the GridLayoutManager span count.
     */
    private Integer mColumnsNumber;
    /**
     * Cached root view. onCreateView inflates and wires the controls only while this is null, so a
     * retained instance returns the same view tree on later calls.
     */
    private View mRootView;
    private LinearLayout mSortSpinner;
    private TextView mSortTitle;
    private ImageView mSortArrow;
    private ListView mSortListView;
    private PopupWindow mSortPopupWindow;
    private SwipeRefreshLayout mSwipeRefresh;
    private RelativeLayout mAllFilterButton;
    private RelativeLayout mAudioFilterButton;
    private RelativeLayout mVideoFilterButton;
    private RelativeLayout mRefreshBlackScreen;
    private RelativeLayout mPromoContainer;
    private SimpleDraweeView mPromoImage;
    private RelativeLayout mUpDownPromoButton;
    private ImageView mUpDownPromoImage;
    private LinearLayout mResumeLayoutArrow;
    private TextView mResumeLectureTitle;
    private TextView mResumeCourseTitle;
    private ImageView mResumeLectureMediaType;
    private SimpleDraweeView mResumeLectureImage;
    private ProgressBar mResumeLectureProgress;

    private LinearLayout mResumeLectureLayout;

    /********** Variables **********/
    private ResumeLectureSlidingLayer mResumeLectureSlidingLayer;
    /**
     * Nullable so onCreate can set true only when unset; onResume flips it to false on the first
     * pass and takes the initial-load branch once.
     */
    private Boolean mFirstLoad;
    /**
     * Total pages reported by the last response; onLoadMore only requests a page up to this
     * number, and a reset to 0 blocks paging until a new response arrives.
     */
    private int mPagesNumber;
    /**
     * Courses per request, set with the column count in setTotalColumnsPages as columns × rows.
     */
    private int mPageSize;
    private List<SegmentedButton> mSegmentedButtonList;
    private ArrayAdapter<SortSpinnerItem> mSortSpinnerAdapter;
    /**
     * Index of the highlighted filter segment, or null before the first setSelectedSegment call;
     * lets a repeated selection of the same segment skip the redraw.
     */
    private Integer mLastSelectedIndex;
    /**
     * Starts at 0, which matches the first sort entry that setSpinner marks as selected.
     */
    private int mLastSelectedSortIndex;
    /**
     * Empty string means all media types; the segment handler sets "Audio" or "Video", and
     * requestCourseList only adds a media type when this is non-empty.
     */
    private String mSelectedFilterMediaType = "";
    /**
     * Sort key sent to the server and to the local query; onCreate and refreshCoursesFromDB fall
     * back to "LastAccessDate" when it is null.
     */
    private String mSelectedSort;
    private String mSelectedSortDirection;
    /**
     * Keys of courseID plus media type for courses that the recently-downloaded sort placed first;
     * later pages drop these keys so a course is not listed twice.
     */
    private HashSet<String> mDownloadsIdsHashSet;
    private List<Course> mCurrentCourses;
    /**
     * Becomes true once initResumeSlidingLayout has filled the resume layer; updateCourseList
     * stops looking up the last lecture after that, and the value is passed to CourseActivity.
     */
    private boolean mIsResumeLecture = false;
    private Course mLastCourse;
    /**
     * Set by onLoadMore so updateCourseList appends the page instead of replacing the list; only
     * clearUpdateCourseList sets it back to false.
     */
    private boolean isLoadingMore;
    private SingleCourseRequest requestParams;
    /**
     * True while the sort at popup position 2 is chosen; the list is then reordered so courses
     * with downloads come first.
     */
    private boolean isRecentlyDownloadsSelected;
    /**
     * One-based page number; requestCourseList leaves the page unset for page 1 and sends it only
     * for later pages.
     */
    private int mCurrentPage = 1;

    public DigitalLibraryFragment() {
    }

    /**
     * Creates the fragment with an empty argument bundle; the fragment reads no arguments from it.
     */
    public static DigitalLibraryFragment newInstance() {
        DigitalLibraryFragment fragment = new DigitalLibraryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields across activity re-creation, so mRootView and the
        // loaded courses are reused instead of fetched again.
        setRetainInstance(true);
        // Has to run here, before onCreateView, because the grid layout manager is built from
        // mColumnsNumber; it reads the device size class through the attached activity.
        setTotalColumnsPages();
        if (mSelectedSort == null)
            mSelectedSort = "LastAccessDate";
        if (mFirstLoad == null)
            mFirstLoad = true;
        // A fresh set each time onCreate runs; getCoursesRecentlyDownloadSort refills it.
        mDownloadsIdsHashSet = new HashSet<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment as the activity's current one each time it comes to the front.
        getBaseActivity().setCurrentFragment(this);
        // Ask for external storage permission when it is missing
        if (!Tools.hasSdCardPermissions(getActivity().getApplicationContext())) {
            // When the system says a rationale should be shown, an error dialog with id 8 explains
            // the need; OnSimpleErrorClick maps id 8 to the app settings screen. Otherwise the
            // permission is requested directly.
            String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                SimpleErrorDialogInfo errorDialogInfo = new SimpleErrorDialogInfo();
                errorDialogInfo.setMessage(getString(R.string.em_no_permission_external_storage));
                errorDialogInfo.setId(8);
                showErrorDialog(errorDialogInfo);
            } else {
                ActivityCompat.requestPermissions(getActivity(), permissions, 2000);
            }
        }
        boolean isNetworkOnline = NetworkStateUtil.isNetworkOnline(getActivity());

        // First resume: online, the server list is requested only if the adapter is still empty;
        // offline, swipe refresh is turned off and local courses are loaded with no filter and the
        // default sort.
        if (mFirstLoad) {
            mFirstLoad = false;
            if (isNetworkOnline) {
                if (mRecyclerAdapter.getCourses().size() == 0)
                    requestCourseList(true, false, getActivity().getString(R.string.digital_library_loading));
            } else {
                // Always false in this branch, so pull-to-refresh is disabled while offline on the
                // first load.
                getSwipeRefresh().setEnabled(isNetworkOnline);
                if (mRecyclerAdapter.getCourses().size() == 0)
                    ((MainActivity) getActivity()).getDataFragment().getCoursesAsync("", "LastAccessDate", "");
            }
        } else {
            // Later resumes: offline with the default sort, the local list is reloaded with the
            // current filter and direction; otherwise only the recently-downloaded order is
            // rebuilt, since downloads may have changed while away.
            if (!isNetworkOnline && mSelectedSort.equals("LastAccessDate")) {
                ((MainActivity) getActivity()).getDataFragment().getCoursesAsync(mSelectedFilterMediaType, "LastAccessDate", mSelectedSortDirection);
            } else {
                if (isRecentlyDownloadsSelected) {
                    updateCoursesListWithRecentDownloads(mRecyclerAdapter.getCourses());
                }
            }
        }

        // Resume layer state follows connectivity; the promo banner exists only on tablets,
        // because setFilterValues looks up mPromoContainer only there.
        showResumeLectureLayout(isNetworkOnline);
        if (((BaseActivity) getActivity()).isTablet())
            showClosePromoBanner();
    }

    /**
     * Inflate the layout for this fragment view
     *
     * @return The View for the fragment's UI, or null.
     * Note: This should inflate all the views and set all the listeners
     * for the controls, anything done in the onResume should only modify
     * the data and not the UI or behavior of any of the controls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are found and listeners attached only on the first call; later calls return the
        // cached tree so no listener is attached twice.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_digital_library, container, false);
            mRefreshBlackScreen = (RelativeLayout) mRootView.findViewById(R.id.refresh_black_screen);
            mNoContentLayout = (FrameLayout) mRootView.findViewById(R.id.no_content_layout);
            mSwipeRefresh = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_refresh_layout);
            mSwipeRefresh.setOnRefreshListener(new OnSwipeToRefreshListener());
            setFilterValues(mRootView);
            setSpinner(mRootView);

            // Needs mColumnsNumber from onCreate; a null value would fail when unboxed here.
            mGridLayoutManager = new GridLayoutManager(getActivity(), mColumnsNumber);

            mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_view);
            mRecyclerView.setLayoutManager(mGridLayoutManager);
            mRecyclerAdapter = new CourseListAdapter(getActivity(), false);
            mRecyclerView.setAdapter(mRecyclerAdapter);
            // Footer stays hidden until onLoadMore shows it during a page fetch; updateCourseList
            // hides it again after appending.
            mRecyclerAdapter.showFooter(false);
            // Span lookup makes the footer row span every column while each course cell takes one
            // column.
            mGridLayoutManager.setSpanSizeLookup(new GridManagerSpanSizeListener());
            /* Scroll Listener to manage the loading view in the RecyclerView */
            mRecyclerViewEndlessScroll = new RecyclerViewEndlessScrollListener(mGridLayoutManager);
            mRecyclerView.addOnScrollListener(mRecyclerViewEndlessScroll);

            mResumeLectureSlidingLayer = (ResumeLectureSlidingLayer) mRootView.findViewById(R.id.resume_sliding_layer);
            mResumeLayoutArrow = (LinearLayout) mRootView.findViewById(R.id.resume_layout_arrow);
            // The interaction listener keeps the arrow's selected state and the persisted open
            // flag in step with the layer.
            mResumeLectureSlidingLayer.setOnInteractListener(new SlidingInteractListener());
            mResumeLayoutArrow.setOnClickListener(new ArrowClickListener());
            mResumeLectureLayout = (LinearLayout) mRootView.findViewById(R.id.resume_lecture_layout);
            mResumeLayoutArrow = (LinearLayout) mRootView.findViewById(R.id.resume_layout_arrow);
            mResumeLectureTitle = (TextView) mRootView.findViewById(R.id.resume_lecture_title);
            mResumeCourseTitle = (TextView) mRootView.findViewById(R.id.resume_course_title);
            mResumeLectureMediaType = (ImageView) mRootView.findViewById(R.id.resume_layout_media_type);
            mResumeLectureImage = (SimpleDraweeView) mRootView.findViewById(R.id.resume_lecture_image);
            mResumeLectureProgress = (ProgressBar) mRootView.findViewById(R.id.resume_lecture_seek_progress);
            mResumeLectureLayout.setOnClickListener(new ResumeLectureLayoutListener());
        }
        return mRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; no request code is handled here.
        Log.i("OnActivityResult", "Digital Library");
    }

    /**
     * With the recently-downloaded sort, a download change can alter which courses go first, so
     * the order is rebuilt; otherwise rows are only redrawn to refresh their download state.
     */
    @Override
    public void updateDownloadEvent() {
        if (mRecyclerAdapter != null) {
            if (isRecentlyDownloadsSelected)
                updateCoursesListWithRecentDownloads(mRecyclerAdapter.getCourses());
            else
                mRecyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void OnSimpleErrorClick(int dialogID) {
        // Id 8 is the storage-permission dialog from onResume; this opens this package's app
        // details settings so the permission can be granted there. Other ids are ignored.
        switch (dialogID) {
            case 8:
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getBaseActivity().getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /***************************************************************************************************************/
    /********** Private Methods **********/
    private void showCloseResumeLayer() {
        // Only opens the layer when the saved state says it was open; it never closes it here.
        if (DraraTecApplication.getInstance().getAppStateInfo().isResumeLayoutOpen())
            mResumeLectureSlidingLayer.openLayer(true);
    }

    /**
     * Restores the saved banner state; arrow rotation 0 means open and -180 closed, matching the
     * animations in ArrowClickListener.
     */
    private void showClosePromoBanner() {
        if (DraraTecApplication.getInstance().getAppStateInfo().isPromoBannerOpen()) {
            mPromoContainer.setVisibility(View.VISIBLE);
            mUpDownPromoImage.setRotation(0f);
        } else {
            mPromoContainer.setVisibility(View.GONE);
            mUpDownPromoImage.setRotation(-180f);
        }
	}

    /**
     * Scans the whole download list and returns true at the first download whose lecture id
     * matches; an empty list gives false.
     */
    private boolean isResumeLectureDownloaded(Lecture lastLecture) {
        List<Download> downloadList = DownloadManagerService.getInstance().getDownloadsList();

        for (Download d : downloadList) {
            if (d.getLectureId() == lastLecture.getLectureId())
                return true;
        }

        return false;
    }

    /**
     * Uses the last course saved in app state, and does nothing when none is saved or the view is
     * not built yet. Online the layer is always shown; offline only when the last lecture is
     * downloaded, otherwise it is hidden and the grid's bottom margin removed.
     */
    public void showResumeLectureLayout(boolean isNetworkOnline) {
        Course course = DraraTecApplication.getInstance().getAppStateInfo().getLastCourseLecture();

        if (course == null || mResumeLectureSlidingLayer == null) return;

        if (isNetworkOnline) {
            initResumeSlidingLayout(course);
            showCloseResumeLayer();
        } else {
            Lecture lastLecture = course.getLastLecture();
            if (isResumeLectureDownloaded(lastLecture)) {
                initResumeSlidingLayout(course);
                showCloseResumeLayer();
            } else {
                mResumeLectureSlidingLayer.setVisibility(View.GONE);
                modifyRecyclerViewMeasures(false);
            }
        }
    }

    /**
     * Rebuilds the order from the current downloads and pushes it to the adapter without
     * scrolling.
     */
    private void updateCoursesListWithRecentDownloads(List<Course> courses) {
        List<Download> downloadedCourses = ((MainActivity) getBaseActivity()).getDataFragment().getDownloadedCourses();
        courses = getCoursesRecentlyDownloadSort(downloadedCourses, courses);
        mRecyclerAdapter.updateItems(courses);
    }

    /**
     * Looks for the course's lectures in local data first; with none found it asks the data
     * fragment to fetch the course with the stored credentials, otherwise it picks the last
     * lecture right away.
     */
    private void requestLastCourseLectures(Course course) {
        if (course == null) return;

        List<Lecture> lecturesByCourse = ((MainActivity) getActivity()).getDataFragment().getLecturesByCourse(course.getCourseID(), course.getMediaType());

        if (lecturesByCourse == null || lecturesByCourse.isEmpty()) {
            String userLogin = DraraTecApplication.getInstance().getAppStateInfo().getUserLogin();
            String userPassword = DraraTecApplication.getInstance().getAppStateInfo().getUserPassword();
            String sessionId = DraraTecApplication.getInstance().getAppStateInfo().getSessionId();
            requestParams = new SingleCourseRequest(userLogin, userPassword, sessionId);
            // Update request parameters
            requestParams.setCourseId(course.getCourseID());
            requestParams.setMediaType(course.getMediaType());

            ((MainActivity) getActivity()).getDataFragment().getLastCourse(this, requestParams);
        } else
            updateLastLecture(course, lecturesByCourse);
    }

    /**
     * Keeps the lecture with the latest last-access date, starting from the first and replacing it
     * only when a later one is strictly newer, so ties keep the earlier lecture. Only a lecture
     * with progress above 0 is saved and shown.
     */
    public void updateLastLecture(Course course, List<Lecture> lectures) {
        if (course == null || lectures == null || lectures.isEmpty()) {
            Log.i("Resume Layout", "No course or lectures to show resume layout");
            return;
        }
        try {
            // Fixed English locale keeps parsing of the server's date strings independent of the
            // device locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Lecture lastLecture = lectures.get(0);
            for (int i = 1; i < lectures.size(); i++) {
                Lecture currentLecture = lectures.get(i);
                Date lastAccessLast = formatter.parse(lastLecture.getLastAccessDate());
                Date lastAccessCurrent = formatter.parse(currentLecture.getLastAccessDate());
                if (lastAccessLast.before(lastAccessCurrent))
                    lastLecture = currentLecture;
            }
            // A parse failure in any date abandons the whole update, so nothing is saved or shown
            // in that case.
            if (lastLecture.getProgress() > 0) {
                course.setLastLecture(lastLecture);
                DraraTecApplication.getInstance().getAppStateInfo().setLastCourseLecture(course);
                DraraTecApplication.getInstance().saveAppStateInfo();
                showResumeLectureLayout(NetworkStateUtil.isNetworkOnline(getActivity()));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bottom margin equals the arrow strip's height so the phone's bottom resume layer does
     * not cover the last grid row; hiding the layer resets it to 0.
     */
    private void modifyRecyclerViewMeasures(boolean showResumeLayout) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mRecyclerView.getLayoutParams();
        if (showResumeLayout) {
            int bottomMargin = mResumeLayoutArrow.getLayoutParams().height;
            layoutParams.setMargins(0, 0, 0, bottomMargin);
        } else {
            layoutParams.setMargins(0, 0, 0, 0);
        }
        mRecyclerView.setLayoutParams(layoutParams);
    }

    public List<Course> getCurrentCourses() {
        return mCurrentCourses;
    }

    public void setCurrentCourses(List<Course> courses) {
        mCurrentCourses = courses;
    }

    /**
     * Entry point for locally loaded lists: scrolls to the top, applies the recently-downloaded
     * order when chosen, and marks every course offline when there is no network. Returns at once
     * before the view exists.
     */
    public void setUpdateCourses(List<Course> courses) {
        if (mRecyclerView == null) return;

        mRecyclerView.scrollToPosition(0);
        List<Download> downloadedCourses = ((MainActivity) getBaseActivity()).getDataFragment().getDownloadedCourses();
        if (isRecentlyDownloadsSelected)
            courses = getCoursesRecentlyDownloadSort(downloadedCourses, courses);
        boolean isNetworkOnline = NetworkStateUtil.isNetworkOnline(getBaseActivity());
        // The tab count starts from the number of downloads rather than the list length; offline
        // with a media filter it counts only matching downloads. Example: 5 downloads, 2 of them
        // audio, filter "Audio" → the tab reads 2.
        int numberOfCourses = downloadedCourses.size();
        if (!isNetworkOnline) {
            // Mark courses as offline
            for (int i = 0; i < courses.size(); i++) {
                courses.get(i).setIsOffline(true);
            }

            if (mSelectedFilterMediaType.equals("Audio")) {
                numberOfCourses = 0;
                for (Download download : downloadedCourses)
                    if (download.getMediaType().toUpperCase().equals("AUDIO"))
                        numberOfCourses++;
            }
            if (mSelectedFilterMediaType.equals("Video")) {
                numberOfCourses = 0;
                for (Download download : downloadedCourses)
                    if (download.getMediaType().toUpperCase().equals("VIDEO"))
                        numberOfCourses++;
            }
        }

        mRecyclerAdapter.updateItems(courses);
        mCurrentCourses = courses;
        ((MainActivity) getBaseActivity()).getTabsList().get(0).setTabText(numberOfCourses + " " + getBaseActivity().getResources().getString(R.string.tabs_courses_text));
    }

    /**
     * Returns when detached; otherwise reloads page one in the filtered mode with the loading
     * view.
     */
    public void updateCoursesAfterConnectionChanged() {
        if (getActivity() == null) return;

        requestCourseList(true, true, getActivity().getString(R.string.digital_library_loading));
    }

    /**
     * Stores the course for the click handler and fills the resume layer; with no last lecture it
     * returns before making the layer visible. Tablets get a fixed-size box at the bottom right,
     * phones a full-width bottom strip that also adds the grid margin.
     */
    public void initResumeSlidingLayout(Course course) {
        mLastCourse = course;
        Lecture lastLecture = course.getLastLecture();

        if (lastLecture == null || mResumeLectureSlidingLayer == null) return;

        mResumeLectureSlidingLayer.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams slidingLayoutParams = (RelativeLayout.LayoutParams) mResumeLectureSlidingLayer.getLayoutParams();
        if (getBaseActivity().isTablet()) {
            mResumeLectureSlidingLayer.setSwipeEnable(false);
            mResumeLectureSlidingLayer.setStickTo(-1);

            slidingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            slidingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            slidingLayoutParams.width = getBaseActivity().getResources().getDimensionPixelSize(R.dimen.resume_lecture_sliding_width);
            slidingLayoutParams.height = getBaseActivity().getResources().getDimensionPixelSize(R.dimen.resume_lecture_sliding_height_tablet);

            int margin = getBaseActivity().getResources().getDimensionPixelSize(R.dimen.resume_layout_margin_bottom_tablet);
            slidingLayoutParams.setMargins(0, 0, 0, margin);

            mResumeLectureSlidingLayer.setLayoutParams(slidingLayoutParams);
            mResumeLectureSlidingLayer.setOffsetDistance(getBaseActivity().getResources().getDimensionPixelSize(R.dimen.sliding_offset_tablet));
        } else {
            mResumeLectureSlidingLayer.setSwipeEnable(false);
            mResumeLectureSlidingLayer.setStickTo(-4);

            // Modifying layout params
            slidingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            slidingLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            slidingLayoutParams.height = getBaseActivity().getResources().getDimensionPixelSize(R.dimen.resume_lecture_sliding_height);
            mResumeLectureSlidingLayer.setLayoutParams(slidingLayoutParams);
            mResumeLectureSlidingLayer.setOffsetDistance(getBaseActivity().getResources().getDimensionPixelOffset(R.dimen.sliding_offset));

            modifyRecyclerViewMeasures(true);
        }

        // The progress bar runs from 0 to the lecture's duration, and the saved position comes
        // from LectureBusiness by lecture id and media type.
        mResumeLectureProgress.setMax(lastLecture.getDuration());

        mResumeLectureTitle.setText(lastLecture.getTitle());
        mResumeCourseTitle.setText(course.getTitle());
        // Only an exact "Audio" gets the audio icon; any other media type shows the video icon.
        if (lastLecture.getMediaType().equals("Audio")) {
            mResumeLectureMediaType.setImageResource(R.drawable.visual_media_audio);
        } else {
            mResumeLectureMediaType.setImageResource(R.drawable.visual_media_video);
        }
        // Set course thumbnail
        if (!StringUtil.stringIsNullOrEmpty(course.getImageURL())) {
            Uri uri = Uri.parse(course.getImageURL());
            mResumeLectureImage.setImageURI(uri);
        }

        LectureBusiness lectureBusiness = new LectureBusiness();
        int progress = lectureBusiness.getLectureProgress(lastLecture.getLectureId(), lastLecture.getMediaType());
        mResumeLectureProgress.setProgress(progress);
        mIsResumeLecture = true;
    }

    /**
     * Builds a paged request from the current sort, direction, filter and page. Purchase date is
     * added as a second sort key, descending, e.g. "LastAccessDate" becomes
     * "LastAccessDate,PurchaseDate".
     */
    public void requestCourseList(boolean showLoading, boolean isFiltered, String showLoadingMessage) {
        String userLogin = DraraTecApplication.getInstance().getAppStateInfo().getUserLogin();
        String userPassword = DraraTecApplication.getInstance().getAppStateInfo().getUserPassword();
        String sessionId = DraraTecApplication.getInstance().getAppStateInfo().getSessionId();
        // Creating the request parameters
        CoursesListRequest requestParams = new CoursesListRequest(userLogin, userPassword, sessionId);

        requestParams.setSessionId(DraraTecApplication.getInstance().getAppStateInfo().getSessionId());
        requestParams.setPageSize(mPageSize);
        if (!StringUtil.stringIsNullOrEmpty(mSelectedSort))
            requestParams.setSortBy(mSelectedSort + ",PurchaseDate");
        if (!StringUtil.stringIsNullOrEmpty(mSelectedSortDirection))
            requestParams.setSortDirection(mSelectedSortDirection + ",Desc");
        if (!StringUtil.stringIsNullOrEmpty(mSelectedFilterMediaType))
            requestParams.setMediaType(mSelectedFilterMediaType);
        if (mCurrentPage != 1)
            requestParams.setCurrentPage(mCurrentPage);

        // When a loading view is wanted and the activity or its retry container is missing, the
        // method returns before sending anything.
        if (showLoading) {
            if (getActivity() == null || ((MainActivity) getActivity()).getRetryContainer() == null)
                return;

            ((MainActivity) getActivity()).getRetryContainer().setVisibility(View.GONE);
            ((MainActivity) getActivity()).getProgressContainer().setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).showHideLoadingView(showLoadingMessage, true);
        }

        // The third argument tells the data fragment whether this is a filtered reload rather than
        // a plain or next-page load.
        if (!isFiltered)
            ((MainActivity) getActivity()).getDataFragment().getCoursesList(this, requestParams, false);
        else
            ((MainActivity) getActivity()).getDataFragment().getCoursesList(this, requestParams, true);
    }

    /**
     * Records the page count even for an empty response. With courses present it replaces or
     * appends them, updates the tab count with the server's total and the filter icon; with none
     * it shows the no-content view and leaves the adapter as it was.
     */
    public void updateCourseList(CoursesPagedResponse coursesPagedResponse) {
        if (coursesPagedResponse != null)
            mPagesNumber = coursesPagedResponse.getPagesNumber();
        if (coursesPagedResponse != null && coursesPagedResponse.getCourses() != null && !coursesPagedResponse.getCourses().isEmpty()) {
            // The first course of the first non-empty response is used to look up the lecture to
            // resume, until the resume layer has been filled.
            if (!mIsResumeLecture) {
                requestLastCourseLectures(coursesPagedResponse.getCourses().get(0));
            }
            mNoContentLayout.setVisibility(View.GONE);
            List<Download> downloadedCourses = ((MainActivity) getBaseActivity()).getDataFragment().getDownloadedCourses();
            // A fresh load replaces the adapter contents and scrolls to the top, placing
            // downloaded courses first when that sort is chosen.
            if (!isLoadingMore) {
                if (isRecentlyDownloadsSelected)
                    coursesPagedResponse.setCourses(getCoursesRecentlyDownloadSort(downloadedCourses, coursesPagedResponse.getCourses()));
                mRecyclerAdapter.updateItems(coursesPagedResponse.getCourses());
                mCurrentCourses = coursesPagedResponse.getCourses();
                mRecyclerView.scrollToPosition(0);
            } else {
                // Appended pages drop courses already placed first by the recently-downloaded
                // sort, so none shows twice.
                if (isRecentlyDownloadsSelected)
                    coursesPagedResponse.setCourses(getCoursesWithoutDownloadedLectures(coursesPagedResponse.getCourses()));
                mRecyclerAdapter.addItems(coursesPagedResponse.getCourses());
                mCurrentCourses.addAll(coursesPagedResponse.getCourses());
                mRecyclerAdapter.showFooter(false);
            }
            ((MainActivity) getBaseActivity()).getTabsList().get(0).setTabText(coursesPagedResponse.getCoursesNumber() + " " + getBaseActivity().getResources().getString(R.string.tabs_courses_text));
            ((MainActivity) getBaseActivity()).setFilterResourceIcon(mSelectedFilterMediaType);
        } else {
            mNoContentLayout.setVisibility(View.VISIBLE);
        }
        //Disable progress/loading
        ((MainActivity) getBaseActivity()).showHideLoadingView(getBaseActivity().getString(R.string.view_loading_text), false);
    }

    /**
     * Used for refreshes and filtered reloads: empties the adapter and current list before
     * delegating to updateCourseList, then stops the swipe spinner and fades out the dark overlay
     * that onRefresh faded in. The response must not be null here.
     */
    public void clearUpdateCourseList(CoursesPagedResponse coursesPagedResponse) {
        isLoadingMore = false;
        mRecyclerAdapter.emptyCoursesList();
        mRecyclerAdapter.notifyDataSetChanged();
        if (mCurrentCourses != null)
            mCurrentCourses.clear();
        updateCourseList(coursesPagedResponse);
        mSwipeRefresh.setRefreshing(false);
        ((MainActivity) getBaseActivity()).getTabsList().get(0).setTabText(coursesPagedResponse.getCoursesNumber() + " " + getBaseActivity().getResources().getString(R.string.tabs_courses_text));
        AnimationHelpers.fadeOutView(getBaseActivity(), mRefreshBlackScreen, null);
    }

    /**
     * Keeps the input order and drops any course whose courseID plus media type key is in
     * mDownloadsIdsHashSet.
     */
    public List<Course> getCoursesWithoutDownloadedLectures(List<Course> courses) {
        List<Course> coursesWithoutDownloads = new ArrayList<>();
        for (Course course : courses) {
            // The key joins course ID and media type, so audio and video editions of one course
            // are tracked separately. mDownloadsIdsHashSet holds the courses listed with downloads
            // by the last getCoursesRecentlyDownloadSort, so later pages leave them out too.
            String courseKey = course.getCourseID() + course.getMediaType();
            // Example: course 42 in "Audio" gives key "42Audio", so its video edition "42Video" is
            // not excluded with it.
            if (!mDownloadsIdsHashSet.contains(courseKey))
                coursesWithoutDownloads.add(course);
        }
        return coursesWithoutDownloads;
    }

    /**
     * Maps each download, newest finished first, to its course through the data fragment, skips
     * courses of another media type when a filter is set, and records each listed course's key.
     */
    public List<Course> getCoursesWithDownloadedLectures(List<Download> downloads) {
        downloads = sortDownloadCourses(downloads);
        List<Course> coursesWithDownloadedLectures = new ArrayList<>();
        for (Download download : downloads) {
            Course course = ((MainActivity) getBaseActivity()).getDataFragment().getCourse(download.getCourseId(), download.getMediaType());
            if (!StringUtil.stringIsNullOrEmpty(mSelectedFilterMediaType)) {
                if (!course.getMediaType().equals(mSelectedFilterMediaType))
                    continue;
            }
            coursesWithDownloadedLectures.add(course);
            String courseKey = course.getCourseID() + course.getMediaType();
            mDownloadsIdsHashSet.add(courseKey);
        }

        return coursesWithDownloadedLectures;
    }

    /**
     * Sorts the given list in place, newest end date first: rhs before lhs reverses the natural
     * order. Example: end dates 100, 300, 200 become 300, 200, 100.
     */
    private List<Download> sortDownloadCourses(List<Download> downloads) {
        Collections.sort(downloads, new Comparator<Download>() {
            @Override
            public int compare(Download lhs, Download rhs) {
                return Long.compare(rhs.getEndDate(), lhs.getEndDate());
            }
        });
        return downloads;
    }

    /**
     * Clears the key set, lists the downloaded courses first, then the given courses minus those
     * keys.
     */
    public List<Course> getCoursesRecentlyDownloadSort(List<Download> downloadedCourses, List<Course> courses) {
        List<Course> coursesToShow = new ArrayList<>();
        // a course whose downloads are gone is listed among the others again
        mDownloadsIdsHashSet.clear();
        coursesToShow.addAll(getCoursesWithDownloadedLectures(downloadedCourses));
        coursesToShow.addAll(getCoursesWithoutDownloadedLectures(courses));
        return coursesToShow;
    }

    /**
     * Back to page one with an unknown page count, so onLoadMore fetches nothing until the next
     * response sets mPagesNumber.
     */
    private void resetEndlessScrollValues() {
        mCurrentPage = 1;
        mPagesNumber = 0;
        mRecyclerViewEndlessScroll.resetValues();
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return mSwipeRefresh;
    }

    public CourseListAdapter getRecyclerAdapter() {
        return mRecyclerAdapter;
    }

    /**
     * Reloads only mCurrentCourses from local data with the current filter and sort; the adapter
     * is not touched.
     */
    public void refreshCoursesFromDB() {
        if (mSelectedSort == null)
            mSelectedSort = "LastAccessDate";

        mCurrentCourses = ((MainActivity) getBaseActivity()).getDataFragment().getCourses(mSelectedFilterMediaType, mSelectedSort, mSelectedSortDirection);
    }


    /***************************************************************************************************************/
    /********** Private Methods **********/
    /**
     * Detect total columns and pages to load depending the screen size
     */
    private void setTotalColumnsPages() {
        // Runs once while mColumnsNumber is null; each size class sets columns × rows. sw800 gives
        // 6 × 7 = 42, sw720 without sw800 gives 5 × 7 = 35, other tablets 4 × 8 = 32, phones 2 ×
        // 15 = 30.
        if (mColumnsNumber == null) {
            if (((BaseActivity) getActivity()).isTablet()) {
                if (((BaseActivity) getActivity()).isSw600()) {
                    mColumnsNumber = 4;
                    mPageSize = mColumnsNumber * 8;
                }
                if (((BaseActivity) getActivity()).isSw720()) {
                    mColumnsNumber = 5;
                    mPageSize = mColumnsNumber * 7;
                }
                if (((BaseActivity) getActivity()).isSw800()) {
                    mColumnsNumber = 6;
                    mPageSize = mColumnsNumber * 7;
                } else if (!((BaseActivity) getActivity()).isSw720()) {
                    mColumnsNumber = 4;
                    mPageSize = mColumnsNumber * 8;
                }
            } else {
                mColumnsNumber = 2;
                mPageSize = mColumnsNumber * 15;
            }
        }
    }

    /**
     * Builds the sort dropdown: the title strip opens a popup list whose entries come from the
     * sort string array.
     */
    private void setSpinner(View rootView) {
        mSortSpinner = (LinearLayout) rootView.findViewById(R.id.sort_options);
        mSortTitle = (TextView) rootView.findViewById(R.id.sort_title);
        mSortArrow = (ImageView) rootView.findViewById(R.id.sort_arrow);
        mSortSpinner.setOnClickListener(new SortSpinnerListener());

        mSortPopupWindow = new PopupWindow(getActivity());
        // Converts dp to pixels, rounding to nearest. Example: 190 dp at density 2.0 gives
        // 190 × 2.0 + 0.5 = 380.5, which truncates to 380 px.
        int dpDistance = (int) (SORT_DROPDOWN_WIDTH * getBaseActivity().getResources().getDisplayMetrics().density + 0.5f);
        mSortPopupWindow.setWidth(dpDistance);
        mSortPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes key input and the back key can dismiss it.
        mSortPopupWindow.setFocusable(true);

        View sortPopupView = LayoutInflater.from(getActivity()).inflate(R.layout.sort_options_list_view, null);
        mSortPopupWindow.setContentView(sortPopupView);
        // The two-argument getDrawable with a theme exists only from API 21; older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mSortPopupWindow.setBackgroundDrawable(getBaseActivity().getResources().getDrawable(R.drawable.sort_dropdownbg_shadow, null));
        else
            mSortPopupWindow.setBackgroundDrawable(getBaseActivity().getResources().getDrawable(R.drawable.sort_dropdownbg_shadow));
        // Turns the arrow back to 0 on any dismissal, undoing the -180 that SortSpinnerListener
        // set.
        mSortPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                mSortArrow.animate().rotation(0f).start();
            }
        });

        mSortListView = (ListView) sortPopupView.findViewById(R.id.sort_list);
        mSortListView.setOnItemClickListener(new OnSortItemClickHandler());

        // The first array entry becomes the visible title and the only entry marked selected,
        // matching mLastSelectedSortIndex 0.
        String[] stringArray = getBaseActivity().getResources().getStringArray(R.array.digital_library_sort_spinner_array);
        mSortTitle.setText(stringArray[0]);
        List<SortSpinnerItem> sortItemList = new ArrayList<>();
        int i = 0;
        for (String item : stringArray) {
            if (i == 0)
                sortItemList.add(new SortSpinnerItem(item, item, true));
            else
                sortItemList.add(new SortSpinnerItem(item, item, false));
            i++;
        }

        /** Option selection list **/
        mSortSpinnerAdapter = new SortDigitalLibraryAdapter(getActivity(), R.layout.sort_options_list_item, sortItemList);
        mSortListView.setAdapter(mSortSpinnerAdapter);
    }

    /**
     * Buttons are added in the order All, Video, Audio, so positions 0, 1 and 2 in
     * mSegmentedButtonList are the indexes OnSegmentedButtonClick passes to setSelectedSegment.
     */
    private void setFilterValues(View rootView) {
        mSegmentedButtonList = new ArrayList<>();
        OnSegmentedButtonClick segmentedButtonClickHandler = new OnSegmentedButtonClick();
        /*********************/
        /** All filter Button **/
        View summaryView = rootView.findViewById(R.id.filter_container);
        TextView allFilter = (TextView) summaryView.findViewById(R.id.all_filter_text);
        mAllFilterButton = (RelativeLayout) summaryView.findViewById(R.id.all_filter_button);
        mAllFilterButton.setOnClickListener(segmentedButtonClickHandler);
        SegmentedButton segmentedButton = new SegmentedButton(getActivity(), allFilter);
        mSegmentedButtonList.add(segmentedButton);
        /**********************/
        /** Video filter Button **/
        ImageView moviesFilterImage = (ImageView) summaryView.findViewById(R.id.video_filter_image);
        mVideoFilterButton = (RelativeLayout) summaryView.findViewById(R.id.video_filter_button);
        mVideoFilterButton.setOnClickListener(segmentedButtonClickHandler);
        segmentedButton = new SegmentedButton(getActivity(), moviesFilterImage, R.drawable.screen_filter_off, R.drawable.screen_filter_on);
        mSegmentedButtonList.add(segmentedButton);

        /***********************/
        /** Audio filter Button **/
        ImageView audioFilterImage = (ImageView) summaryView.findViewById(R.id.audio_filter_image);
        mAudioFilterButton = (RelativeLayout) summaryView.findViewById(R.id.audio_filter_button);
        mAudioFilterButton.setOnClickListener(segmentedButtonClickHandler);
        segmentedButton = new SegmentedButton(getActivity(), audioFilterImage, R.drawable.screen_filter_audio_off, R.drawable.screen_filter_audio_on);
        mSegmentedButtonList.add(segmentedButton);

        // Highlights All at start, matching the empty media filter.
        setSelectedSegment(0);

        // Tablet Promo Banner
        if (getBaseActivity().isTablet()) {
            // Tablet only: the banner image loads through Fresco with a listener that sizes its
            // height, and the up/down button toggles it.
            mPromoContainer = (RelativeLayout) summaryView.findViewById(R.id.promo_container);
            mPromoImage = (SimpleDraweeView) summaryView.findViewById(R.id.promo_image);
            mUpDownPromoButton = (RelativeLayout) summaryView.findViewById(R.id.up_down_promo_button);
            mUpDownPromoImage = (ImageView) summaryView.findViewById(R.id.promo_banner_button);

            Uri uri = Uri.parse(PROMO_IMAGE_URL);
            LoadedBitmapListener listener = new LoadedBitmapListener();
            AbstractDraweeController promoImageController = Fresco.newDraweeControllerBuilder().setControllerListener(listener).setUri(uri).build();
            mPromoImage.setController(promoImageController);

            mUpDownPromoButton.setVisibility(View.VISIBLE);
            mUpDownPromoButton.setOnClickListener(new ArrowClickListener());
        }
    }

    /**
     * Does nothing when the same segment is chosen again; otherwise switches every button off with
     * its position and the count, then switches the chosen one on.
     */
    private void setSelectedSegment(int selectedSegmentPosition) {
        if (mLastSelectedIndex != null && selectedSegmentPosition == mLastSelectedIndex)
            return;

        int segmentPosition = 0;

        for (SegmentedButton segmentedButton : mSegmentedButtonList) {
            segmentedButton.setTabOnOff(false, segmentPosition, mSegmentedButtonList.size());
            segmentPosition++;
        }

        SegmentedButton currentButton = mSegmentedButtonList.get(selectedSegmentPosition);
        currentButton.setTabOnOff(true, selectedSegmentPosition, mSegmentedButtonList.size());
        mLastSelectedIndex = selectedSegmentPosition;
    }

    /***************************************************************************************************************/
    /********** Inner classes **********/
    /*************************/
    /*****Event Handlers*****/

    private class SlidingInteractListener implements SlidingLayer.OnInteractListener {
        /**
         * The arrow's selected state follows the start of opening and closing, while the persisted
         * open flag is written once the layer has finished moving.
         */
        @Override
        public void onOpen() {
            mResumeLayoutArrow.setSelected(true);
        }

        @Override
        public void onShowPreview() {
        }

        @Override
        public void onClose() {
            mResumeLayoutArrow.setSelected(false);
        }

        @Override
        public void onOpened() {
            DraraTecApplication.getInstance().getAppStateInfo().setResumeLayoutOpen(true);
            DraraTecApplication.getInstance().saveAppStateInfo();
        }

        @Override
        public void onPreviewShowed() {
        }

        @Override
        public void onClosed() {
            DraraTecApplication.getInstance().getAppStateInfo().setResumeLayoutOpen(false);
            DraraTecApplication.getInstance().saveAppStateInfo();
        }
    }

    /**
     * The footer takes every column of its row; all other items take one.
     */
    private class GridManagerSpanSizeListener extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            return (mRecyclerAdapter.isFooter(position)) ? mGridLayoutManager.getSpanCount() : 1;
        }
    }

    /**
     * Sizes the banner to the screen width while keeping the image's aspect ratio. Example: 1600
     * px screen, 2048×512 image → 1600 × 512 / 2048 = 400 px high; a zero dimension gives height
     * 0.
     */
    private class LoadedBitmapListener extends BaseControllerListener<ImageInfo> {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float width = outMetrics.widthPixels;
            float height = 0;
            if (imageInfo.getWidth() != 0 && imageInfo.getHeight() != 0)
                height = width * imageInfo.getHeight() / imageInfo.getWidth();

            mPromoImage.getLayoutParams().height = (int) height;
            mPromoImage.requestLayout();
        }
    }

    /**
     * Pull-to-refresh: logs an analytics event, dims the list with the dark overlay, resets paging
     * and reloads page one in the filtered mode without the full loading view.
     */
    private class OnSwipeToRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            OmnitureTracking.getInstance().trackEvent(OmnitureEvents.MY_COURSES_REFRESH_EVENT, null);
            AnimationHelpers.fadeInView(getActivity(), mRefreshBlackScreen, null);
            resetEndlessScrollValues();
            String message = getActivity().getString(R.string.digital_library_loading);
            requestCourseList(false, true, message);
        }
    }

    /**
     * Called by the scroll listener with the next page number. Example: with 3 pages, pages 2 and
     * 3 are fetched and page 4 is ignored.
     */
    private class RecyclerViewEndlessScrollListener extends EndlessScrollListener {

        public RecyclerViewEndlessScrollListener(GridLayoutManager gridLayoutManager) {
            super(gridLayoutManager);
        }

        @Override
        public void onLoadMore(int currentPage) {
            if (currentPage <= mPagesNumber) {
                mCurrentPage = currentPage;
                isLoadingMore = true;
                mRecyclerAdapter.showFooter(true);
                String message = getActivity().getString(R.string.digital_library_loading);
                requestCourseList(false, false, message);
            }
        }
    }

    /**
     * Updates the highlight and media filter, then reloads: online from page one with the
     * filtering message, offline from local data plus the filter icon. Tapping the already
     * highlighted segment still reloads; only the highlight update is skipped.
     */
    private class OnSegmentedButtonClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.all_filter_button:
                    OmnitureTracking.getInstance().trackEvent(OmnitureEvents.ALL_FILTER_EVENT, null);
                    setSelectedSegment(0);
                    mSelectedFilterMediaType = "";
                    break;
                case R.id.audio_filter_button:
                    OmnitureTracking.getInstance().trackEvent(OmnitureEvents.AUDIO_FILTER_EVENT, null);
                    setSelectedSegment(2);
                    mSelectedFilterMediaType = "Audio";
                    break;
                case R.id.video_filter_button:
                    OmnitureTracking.getInstance().trackEvent(OmnitureEvents.VIDEO_FILTER_EVENT, null);
                    setSelectedSegment(1);
                    mSelectedFilterMediaType = "Video";
                    break;
                default:
                    return;
            }

            if (NetworkStateUtil.isNetworkOnline(getActivity())) {
                resetEndlessScrollValues();
                String message = getActivity().getString(R.string.digital_library_filtering);
                requestCourseList(true, true, message);
            } else {
                ((MainActivity) getBaseActivity()).getDataFragment().getCoursesAsync(mSelectedFilterMediaType, mSelectedSort, mSelectedSortDirection);
                ((MainActivity) getBaseActivity()).setFilterResourceIcon(mSelectedFilterMediaType);
            }
        }
    }

    /**
     * Drops the popup under the sort strip and turns the arrow to -180 until dismissal turns it
     * back.
     */
    private class SortSpinnerListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mSortPopupWindow.showAsDropDown(mSortSpinner);
            mSortArrow.animate().rotation(-180f).start();
        }
    }

    /**
     * Position 2 is the recently-downloaded sort and needs at least one download; with none a
     * toast is shown and the popup and all sort state stay as they were.
     */
    private class OnSortItemClickHandler implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Choosing the current item only closes the popup, and the list keeps its paging.
            if (position == mLastSelectedSortIndex) {
                mSortPopupWindow.dismiss();
                return;
            }

            List<Download> downloadedCourses = ((MainActivity) getActivity()).getDataFragment().getDownloadedCourses();
            if (position == 2 && (downloadedCourses == null || downloadedCourses.isEmpty())) {
                Tools.showCustomToast(getActivity(), getString(R.string.no_downloads_available));
                return;
            }
            resetEndlessScrollValues();

            isRecentlyDownloadsSelected = position == 2;

            // Marks the new item selected in the adapter and refreshes the list so only it shows
            // as chosen, then updates the title.
            SortDigitalLibraryAdapter sortSpinnerAdapter = (SortDigitalLibraryAdapter) mSortListView.getAdapter();
            View selectedView = sortSpinnerAdapter.getView(position, null, null);
            selectedView.setSelected(true);
            sortSpinnerAdapter.setSelectedItem(position);
            sortSpinnerAdapter.notifyDataSetChanged();
            mSortTitle.setText(sortSpinnerAdapter.getSortTitle(position));
            // Getting additional parameters for sort
            mSelectedSort = sortSpinnerAdapter.getSelectedSortKey(position);
            // An empty sort key changes only the title and selection, without a reload; otherwise
            // the direction is taken and the list reloaded online or from local data.
            if (!StringUtil.stringIsNullOrEmpty(mSelectedSort)) {
                mSelectedSortDirection = sortSpinnerAdapter.getSelectedSortDirectionKey(position);
				if (NetworkStateUtil.isNetworkOnline(getActivity())) {
					resetEndlessScrollValues();
					String message = getActivity().getString(R.string.digital_library_sorting);
					requestCourseList(true, true, message);
				} else
					((MainActivity) getActivity()).getDataFragment().getCoursesAsync(mSelectedFilterMediaType, mSelectedSort, mSelectedSortDirection);
            }

            // The popup is dismissed and the index stored only after the sort state is updated.
            if (mSortPopupWindow.isShowing())
                mSortPopupWindow.dismiss();
            mLastSelectedSortIndex = position;
        }
    }

    /**
     * Toggles the resume layer by its current state, or the tablet promo banner with its arrow
     * animation, analytics event and a saved open flag that showClosePromoBanner reads on later
     * resumes.
     */
    private class ArrowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.resume_layout_arrow:
                    if (mResumeLectureSlidingLayer.isOpened())
                        mResumeLectureSlidingLayer.closeLayer(true);
                    else
                        mResumeLectureSlidingLayer.openLayer(true);
                    break;
                case R.id.up_down_promo_button:
                    if (mPromoContainer.getVisibility() == View.VISIBLE) {
                        mUpDownPromoImage.animate().rotation(-180f).start();
                        OmnitureTracking.getInstance().trackEvent(OmnitureEvents.BANNER_CLOSE_EVENT, null);
                        AnimationHelpers.collapseView(mPromoContainer);
                        DraraTecApplication.getInstance().getAppStateInfo().setPromoBannerOpen(false);
                        DraraTecApplication.getInstance().saveAppStateInfo();
                    } else {
                        mUpDownPromoImage.animate().rotation(0f).start();
                        OmnitureTracking.getInstance().trackEvent(OmnitureEvents.BANNER_OPEN_EVENT, null);
                        AnimationHelpers.expandView(mPromoContainer);
                        DraraTecApplication.getInstance().getAppStateInfo().setPromoBannerOpen(true);
                        DraraTecApplication.getInstance().saveAppStateInfo();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens CourseActivity with the last course as JSON and a zero-based lecture position, e.g.
     * lecture number 3 gives 2; mLastCourse is set by initResumeSlidingLayout.
     */
    private class ResumeLectureLayoutListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            OmnitureTracking.getInstance().trackEvent(OmnitureEvents.RESUME_LAST_LECTURE_EVENT, null);
            Gson gson = new Gson();
            Intent intent = new Intent(getActivity(), CourseActivity.class);
            intent.putExtra("currentCourse", gson.toJson(mLastCourse));
            intent.putExtra("resumeCoursePosition", mLastCourse.getLastLecture().getNumber() - 1);
            intent.putExtra("isResumeLecture", mIsResumeLecture);
            getActivity().startActivity(intent);
        }
    }

}
