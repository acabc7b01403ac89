/*
 * Shows one course, passed in as JSON, in a pager of overview, lectures and professors pages under
 * a four-tab header, and drives its loading screen, guidebook PDF button, share action and audio
 * playback. onCreate builds the views, parses the course and finds or adds a
 * CoursePresenterFragment; onResume asks that fragment for the course, from the network when
 * online or from the database when not. Results come back through updateLectures,
 * updateCourseOffline, updateProfessors, showRetryDialog and shareCourse. For audio courses the
 * activity binds MusicService, drives it through the returned IServiceMonitor, and gets player
 * state and timing back through the IMusicServiceListener callbacks, which update the
 * LecturesListAdapter handed in through setLectureAdapter. Download broadcasts reach the
 * overridden updateDownloadEvent, which refreshes the guidebook icon, the lectures page and the
 * download cloud.
 */
package com.draratec.TGCviewer.accedoDev.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.novoda.downloadmanager.lib.DownloadManager;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.adapters.CourseActivitySectionsAdapter;
import com.draratec.TGCviewer.accedoDev.adapters.LecturesListAdapter;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureEvents;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureScreens;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.common.Enums;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.fragments.service.CoursePresenterFragment;
import com.draratec.TGCviewer.accedoDev.fragments.service.MainPresenterFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.AVPlayerFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.BaseFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.LecturesFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.ProfessorsFragment;
import com.draratec.TGCviewer.accedoDev.interfaces.IAudioPlayerUIEvents;
import com.draratec.TGCviewer.accedoDev.interfaces.ILectureItemListener;
import com.draratec.TGCviewer.accedoDev.interfaces.IMusicServiceListener;
import com.draratec.TGCviewer.accedoDev.interfaces.IServiceMonitor;
import com.draratec.TGCviewer.accedoDev.models.CustomTab;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.players.MusicService;
import com.draratec.TGCviewer.accedoDev.players.RemoteController;
import com.draratec.TGCviewer.accedoDev.utils.AnimationHelpers;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;
import com.draratec.TGCviewer.accedoDev.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.fresco.processors.BlurPostprocessor;

import pl.droidsonroids.casty.Casty;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.models.database.Professor;
import draratec.com.framework.models.request.SingleCourseRequest;
import draratec.com.framework.utils.FileUtils;
import draratec.com.framework.utils.StringUtil;

/**
 * Main screen for displaying course media
 */
public class CourseActivity extends BaseActivity implements IAudioPlayerUIEvents, IMusicServiceListener, ILectureItemListener {
    /**
     * Alpha for an enabled tab or guidebook button; SEMI_ALPHA below marks the disabled state, and
     * every setEnabled call here is paired with one of these two values.
     */
    private static final float FULL_ALPHA = 1;
    private static final float SEMI_ALPHA = 0.40f;
    /**
     * Created in onCreate and created again in onResume if it has been cleared.
     */
    public Casty casty;
    private ViewPager mViewPager;
    private CourseActivitySectionsAdapter mSectionsPagerAdapter;
    private RelativeLayout mBackButton;
    private List<CustomTab> mTabsList;
    private TextView mTitle;
    private Toolbar mToolbar;
    /**
     * Whether the pager is currently shown; showHidePager flips it, so callers set it false right
     * before calling showHidePager to force the slide-in branch.
     */
    private Boolean mPagerOn;
    private LinearLayout mPagerContainer;
    /**
     * One listener shared by every pager in/out animation; it blocks course-image taps while an
     * animation runs.
     */
    private PagerInOutListener mPagerAnimation;
    private SimpleDraweeView mCourseImage;
    private SimpleDraweeView mPartnerImage;
    private SimpleDraweeView mGuideBookImage;
    private ImageView mCourseCoverImage;
    private RelativeLayout mLoadingScreen;
    private RelativeLayout mRetryButton;
    /**
     * True until the end of the first onResume, so the course request runs once per activity
     * instance; a recreated activity sets it true again in onCreate.
     */
    private Boolean mFirstLoad;
    private LinearLayout mRetryContainer;
    private TextView mErrorLoadingText;
    private LinearLayout mProgressContainer;
    private TextView mLoadingText;
    /**
     * Parsed from JSON in onCreate, replaced by updateCourseOffline, and written back as JSON in
     * onSaveInstanceState.
     */
    private Course mCurrentCourse;
    /**
     * Index of the highlighted tab; setSelectedTab returns early when asked for this same index.
     */
    private int mLastSelectedTab;
    private TextView mOfflineBar;
    /**
     * Key for the course JSON, used both as an intent extra and as the saved-state key.
     */
    public static final String CURRENT_COURSE_KEY = "currentCourse";
    /**
     * Read only from the launching intent; -1 is the default when no resume position is given.
     */
    public static final String RESUME_LECTURE_POSITION_KEY = "resumeCoursePosition";
    /**
     * Read only from the launching intent, like the resume position; neither survives recreation.
     */
    public static final String IS_RESUME_LECTURE_KEY = "isResumeLecture";
    public FrameLayout mFragmentContainer;
    /**
     * Headless presenter looked up by its class-name tag, so a recreated activity reuses an
     * existing instance instead of adding a second one.
     */
    private CoursePresenterFragment mDataFragment;
    /**
     * Built once in onCreate from the stored login, password and session id plus the course id and
     * media type, and reused by the single-course request, the retry and the professors request.
     */
    private SingleCourseRequest requestParams;
    private TextView mGuidebookText;
    private TextView mCourseTitle;
    private TextView mCourseSubTitle;
    private ImageView mGuidebookIcon;
    private MediaRouteButton mMediaRouteButton;
    private RelativeLayout mBlockMediaButton;
    private RelativeLayout mBlockMediaContainer;
    /**
     * Set when the user starts a guidebook download from the button, so the viewer opens once the
     * PDF-complete broadcast for this course arrives.
     */
    private boolean mShowGuideBookOnDownload;
    /**
     * True only when the media type equals "Audio"; only then is MusicService bound.
     */
    private boolean mIsAudioCourse;
    private ProgressBar mPdfProgressBar;
    /**
     * Set by updatePDFIcon to LOCAL, IN_PROGRESS or REMOTE; the guidebook button acts on LOCAL and
     * REMOTE only.
     */
    private Enums.CIRCULAR_PROGRESS mGuideBookStatus;
    private LinearLayout mGuideDownloadButton;
    public static final int DELAY_VISIBLE_PAGE = 2500;
    /**
     * Adapter supplied by setLectureAdapter; the player callbacks below read and move its selected
     * lecture index.
     */
    protected LecturesListAdapter mLectureAdapter;
    /**
     * Non-null exactly while the receiver is registered; registerPlayerBC and unRegisterPlayerBC
     * use it as the registration flag.
     */
    private PlayerCommandHandler mPlayerCmdHandler;
    /**
     * Non-null only between binding in onCreate and closeAudioController, which unbinds it and
     * clears it.
     */
    private ServiceConnection serviceBinder;
    /**
     * Binder from the music service cast to IServiceMonitor; null until onServiceConnected and
     * again after onServiceDisconnected, which is why several paths check it first.
     */
    private IServiceMonitor serviceMonitor;
    /**
     * Media-button receiver registered with AudioManager on connect and unregistered on disconnect
     * or in closeAudioController.
     */
    private ComponentName mReceiverComponent;
    /**
     * Placed as the value of the CLOUD_EXTRA_KEY extra in the result built when a cloud icon is
     * tapped.
     */
    public static final int CLOUD_MANAGER_CODE = 81;
    public static final String CLOUD_EXTRA_KEY = "goToDownloads";

    /**
     * Turns player command broadcasts into service calls. It drops its own registration before
     * acting, so each branch decides whether to register again; commands that start a lecture
     * leave that to OnPlayerStateChanged, which registers the receiver when the service reports
     * PLAYING.
     */
    private class PlayerCommandHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // From here on the receiver is unregistered, so a branch that does not call
            // registerPlayerBC stops further commands until playback reports PLAYING again.
            unRegisterPlayerBC();

            String action = intent.getAction();
            switch (action) {
                case "com.draratec.TGCviewer.accedoDev.common.PLAYER.TOGGLE":
                    // togglePlayer's result decides whether to keep listening; a false result
                    // leaves the receiver unregistered.
                    if (serviceMonitor != null && serviceMonitor.togglePlayer()) {
                        registerPlayerBC();
                    }

                    break;
                case "com.draratec.TGCviewer.accedoDev.common.PLAYER.NEXT":
                    if (serviceMonitor != null) {
                        // A negative index means there is no later playable lecture; then the
                        // receiver is only registered again so further commands still arrive.
                        int nextLecture = mLectureAdapter.getNextLecturePlayableIndex();
                        if (nextLecture >= 0) {

                            // The adapter selection moves before the service is told, so both
                            // agree on which lecture is current when the service starts it.
                            mLectureAdapter.setCurrentLectureIndex(nextLecture);
                            serviceMonitor.audioPlayStopUIEvent(mLectureAdapter.getItem(nextLecture), nextLecture);
                        } else {
                            registerPlayerBC();
                        }
                    }

                    // Tracked even when the service is not bound or no next lecture exists, using
                    // whatever the adapter reports as selected after the branch above.
                    OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_NEXT, mLectureAdapter.getItem(mLectureAdapter.getSelectedLectureIndex()));
                    break;
                case "com.draratec.TGCviewer.accedoDev.common.PLAYER.PREV":
                    if (serviceMonitor != null) {
                        // Mirrors the next branch: a negative index means no earlier playable
                        // lecture, and the receiver is registered again instead.
                        int prevLecture = mLectureAdapter.getPrevLecturePlayableIndex();
                        if (prevLecture >= 0) {
                            mLectureAdapter.setCurrentLectureIndex(prevLecture);
                            serviceMonitor.audioPlayStopUIEvent(mLectureAdapter.getItem(prevLecture), prevLecture);
                        } else {
                            registerPlayerBC();
                        }
                    }

                    // Like the next event, tracked in every case with the adapter's selected
                    // lecture after the move.
                    OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PREV, mLectureAdapter.getItem(mLectureAdapter.getSelectedLectureIndex()));
                    break;
                case "com.draratec.TGCviewer.accedoDev.common.PLAYER.PAUSE":
                    if (serviceMonitor != null) {
                        // Pausing keeps the receiver registered so a later play or toggle
                        // broadcast can resume playback.
                        serviceMonitor.onPause(true);
                        registerPlayerBC();
                    }
                    break;
                case "com.draratec.TGCviewer.accedoDev.common.PLAYER.PLAY":
                    int selectedIndex = mLectureAdapter.getSelectedLectureIndex();
                    // Restarts the selected lecture; an index equal to or past the item count, or
                    // an unbound service, makes the command a no-op, and the receiver stays
                    // unregistered until PLAYING is reported.
                    if (selectedIndex < mLectureAdapter.getItemCount() && serviceMonitor != null) {
                        serviceMonitor.audioPlayStopUIEvent(mLectureAdapter.getItem(selectedIndex), selectedIndex);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything after super runs in one try block; any exception is reported through
        // Error.handleException and the activity finishes.
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_course);
            casty = Casty.create(this);
            mLoadingScreen = (RelativeLayout) findViewById(R.id.loading_view);
            mLoadingText = (TextView) findViewById(R.id.loading_text);
            mRetryContainer = (LinearLayout) mLoadingScreen.findViewById(R.id.retry_container);
            mProgressContainer = (LinearLayout) mLoadingScreen.findViewById(R.id.progress_container);
            mFragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
            mErrorLoadingText = (TextView) mLoadingScreen.findViewById(R.id.error_text);
            mRetryButton = (RelativeLayout) mLoadingScreen.findViewById(R.id.retry_button);
            mViewPager = (ViewPager) findViewById(R.id.container);
            mOfflineBar = (TextView) findViewById(R.id.offline_bar);
            mDownloadCloud = (ImageView) findViewById(R.id.animated_cloud_icon);
            mErrorCloud = (ImageView) findViewById(R.id.error_cloud_icon);
            mMediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
            mBlockMediaButton = (RelativeLayout) findViewById(R.id.media_route_blocker);
            mBlockMediaContainer = (RelativeLayout) findViewById(R.id.media_route_blocker_container);
            mCourseImage = (SimpleDraweeView) findViewById(R.id.course_image);
            mCourseCoverImage = (ImageView) findViewById(R.id.course_image_cover);
            // The shared animation listener must exist before showHidePager can run from the data
            // callbacks.
            mPagerAnimation = new PagerInOutListener();
            // Starting state: tab 0 counts as last selected, the first resume loads data, and the
            // pager is visible.
            mLastSelectedTab = 0;
            mFirstLoad = true;
            mPagerOn = true;
            // The retry button switches back to the progress view and repeats the single-course
            // request after a short delay.
            mRetryButton.setOnClickListener(new OnLecturesRetryListener());

            // Both cloud icons share one listener that finishes the activity with a result
            // pointing at downloads.
            CloudClickListener cloudClickListener = new CloudClickListener();
            mDownloadCloud.setOnClickListener(cloudClickListener);
            mErrorCloud.setOnClickListener(cloudClickListener);

            // The toolbar and the tab list are built before any code below indexes mTabsList.
            setToolbar();
            setTabsList();

            String currentCourseJson;
            int resumeLecturePosition = -1;
            boolean isResumeLecture = false;
            // Saved state wins over the intent; on recreation only the course JSON is restored, so
            // the resume position falls back to -1 and isResumeLecture to false.
            if (savedInstanceState != null) {
                currentCourseJson = savedInstanceState.getString(CURRENT_COURSE_KEY, "");
            } else {
                currentCourseJson = getIntent().getStringExtra(CURRENT_COURSE_KEY);
                resumeLecturePosition = getIntent().getIntExtra(RESUME_LECTURE_POSITION_KEY, -1);
                isResumeLecture = getIntent().getBooleanExtra(IS_RESUME_LECTURE_KEY, false);
            }

            mCurrentCourse = Course.jsonToItem(currentCourseJson);
            // The pager adapter gets the raw JSON and the resume details, not the parsed course.
            mSectionsPagerAdapter = new CourseActivitySectionsAdapter(this, currentCourseJson, resumeLecturePosition, isResumeLecture);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mViewPager.addOnPageChangeListener(new OnPagerPageChange());

            FragmentManager fm = getSupportFragmentManager();
            // Finds the retained presenter by tag; if none exists one is created and added without
            // a container, so it has no view of its own.
            mDataFragment = (CoursePresenterFragment) fm.findFragmentByTag(CoursePresenterFragment.class.getName());

            if (mDataFragment == null) {
                mDataFragment = CoursePresenterFragment.newInstance();
                fm.beginTransaction().add(mDataFragment, CoursePresenterFragment.class.getName()).commit();
            }

            // The course image is loaded only for a non-empty URL.
            if (!StringUtil.stringIsNullOrEmpty(mCurrentCourse.getImageURL())) {
                Uri imageUri = Uri.parse(mCurrentCourse.getImageURL());
                mCourseImage.setImageURI(imageUri);
            }

            // When isTablet() is true the guidebook controls, titles and extra images are found in
            // the activity layout; otherwise setPDFControlReferences binds the guidebook controls
            // from a view passed in later.
            if (isTablet()) {
                mGuideDownloadButton = (LinearLayout) findViewById(R.id.guide_book_button);

                // The guidebook button appears only for a non-empty guidebook URL; INVISIBLE keeps
                // its space in the layout.
                if (mCurrentCourse.getGuidebookURL() != null && !mCurrentCourse.getGuidebookURL().isEmpty()) {
                    mGuideDownloadButton.setVisibility(View.VISIBLE);
                    mGuideDownloadButton.setOnClickListener(new GuideBookClickListener());
                } else {
                    mGuideDownloadButton.setVisibility(View.INVISIBLE);
                }

                mGuidebookIcon = (ImageView) findViewById(R.id.guide_book_icon);
                mGuidebookText = (TextView) findViewById(R.id.guide_book_text);
                mPdfProgressBar = (ProgressBar) findViewById(R.id.pdf_progress_bar);
                mCourseTitle = (TextView) findViewById(R.id.course_title);
                mCourseSubTitle = (TextView) findViewById(R.id.course_subtitle);

                mCourseTitle.setText(mCurrentCourse.getTitle());
                mPagerContainer = (LinearLayout) findViewById(R.id.pager_container);
                mPartnerImage = (SimpleDraweeView) findViewById(R.id.partner_image);
                mGuideBookImage = (SimpleDraweeView) findViewById(R.id.guide_book_image);

                // The partner image is removed from the layout with GONE when there is no URL.
                if (!StringUtil.stringIsNullOrEmpty(mCurrentCourse.getPartnerImageHighURL())) {
                    Uri partnerUri = Uri.parse(mCurrentCourse.getPartnerImageHighURL());
                    mPartnerImage.setImageURI(partnerUri);
                } else {
                    mPartnerImage.setVisibility(View.GONE);
                }

                if (!StringUtil.stringIsNullOrEmpty(mCurrentCourse.getImageURL())) {
                    // The cover URL is derived by replacing "course-art" with "course-cover", e.g.
                    // "img/course-art/12.jpg" becomes "img/course-cover/12.jpg"; without that
                    // substring the course image URL is used unchanged.
                    Uri imageUri = Uri.parse(mCurrentCourse.getImageURL().replace("course-art", "course-cover"));
                    mGuideBookImage.setImageURI(imageUri);
                }
            }

            // Credentials and session come from the application's state and are captured once here
            // for all later requests.
            String email = DraraTecApplication.getInstance().getAppStateInfo().getUserLogin();
            String password = DraraTecApplication.getInstance().getAppStateInfo().getUserPassword();
            String sessionId = DraraTecApplication.getInstance().getAppStateInfo().getSessionId();
            requestParams = new SingleCourseRequest(email, password, sessionId);
            requestParams.setCourseId(mCurrentCourse.getCourseID());
            requestParams.setMediaType(mCurrentCourse.getMediaType());

            // The match on "Audio" is exact and case-sensitive; BIND_AUTO_CREATE creates the
            // service if needed, and the connection arrives later in onServiceConnected, so
            // serviceMonitor stays null until then.
            mIsAudioCourse = mCurrentCourse.getMediaType().equals("Audio");
            if(mIsAudioCourse) {
                serviceBinder = new ServiceConnection();
                Intent serviceMusic = new Intent(this, MusicService.class);
                bindService(serviceMusic, serviceBinder, Context.BIND_AUTO_CREATE);
            }

            // Highlights the lectures tab, the page updateLectures and updateCourseOffline later
            // move the pager to; the getPageTitle result is not used.
            mTabsList.get(1).setTabOnOff(true);
            mSectionsPagerAdapter.getPageTitle(1);
            mShowGuideBookOnDownload = false;

        } catch (Exception ex) {
            com.draratec.TGCviewer.accedoDev.utils.Error.handleException("onCreate", ex, this);
            this.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result, whatever its request code or result code, ends with a reload of
        // the course's lectures from the presenter.
        super.onActivityResult(requestCode, resultCode, data);
        //check if lecture has changed
        if (requestCode == PlayerActivity.ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            // The index extra holds a lecture number, matched against Lecture.getNumber, and the
            // progress extra is in milliseconds; both default to 0.
            int lectureNumber = data.getIntExtra("current_index_key", 0);
            int time = data.getIntExtra("current_progress_key", 0);
            updateLecture(lectureNumber, time);
        }

        //reload data
        mDataFragment.getLecturesByCourseAsync(mCurrentCourse.getCourseID(), mCurrentCourse.getMediaType());
    }


    /**
     * Linear search for the first adapter entry whose lecture number equals lectureId; with no
     * match nothing changes. E.g. lectures numbered 1 to 12 in order and lectureId 5 select
     * position 4.
     */
    private void updateLecture(int lectureId, int time) {
        for (int i = 0; i < mLectureAdapter.getLectures().size(); i++) {
            if (mLectureAdapter.getLectures().get(i).getNumber() == lectureId) {
                mLectureAdapter.setCurrentLectureIndex(i);
                // The adapter position is reused to index the course's lecture list, so both lists
                // must be in the same order.
                setLectureProgress(i, time);
                mLectureAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public LecturesListAdapter getAdapter() {
        return mLectureAdapter;
    }

    /**
     * Stores progress in whole seconds, truncating the milliseconds; a result of 0 is stored as 1
     * instead. E.g. 90500 ms stores 90 and 750 ms stores 1. The lecture and the course progress
     * are then saved through the presenter.
     */
    private void setLectureProgress(int pos, int time) {

        Lecture lec = mCurrentCourse.getLectures().get(pos);
        int progressTime = time / 1000;

        if (progressTime == 0) {
            lec.setProgress(1);
        } else {
            lec.setProgress(progressTime);
        }

        getDataFragment().updateLecture(lec, true);
        getDataFragment().updateCourseProgress(lec);
    }

    /**
     * Binds the guidebook controls from a given view, sets the button's visibility from the
     * guidebook URL, then runs updateDownloadEvent(null), which refreshes the PDF icon, the
     * lectures page and the cloud.
     */
    public void setPDFControlReferences(View view) {
        mGuideBookImage = (SimpleDraweeView) view.findViewById(R.id.guide_book_image);
        mGuidebookIcon = (ImageView) view.findViewById(R.id.guide_book_icon);
        mGuidebookText = (TextView) view.findViewById(R.id.guide_book_text);
        mPdfProgressBar = (ProgressBar) view.findViewById(R.id.pdf_progress_bar);
        mGuideDownloadButton = (LinearLayout) view.findViewById(R.id.guide_book_button);

        if (mCurrentCourse.getGuidebookURL() != null && !mCurrentCourse.getGuidebookURL().isEmpty()) {
            mGuideDownloadButton.setVisibility(View.VISIBLE);
            mGuideDownloadButton.setOnClickListener(new GuideBookClickListener());
        } else {
            mGuideDownloadButton.setVisibility(View.INVISIBLE);
        }

        updateDownloadEvent(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recreates the cast helper if it has been cleared since onCreate.
        if (casty == null) {
            casty = Casty.create(this);
        }

        // Only the first resume loads data: online it requests the course from the network,
        // offline it reads the stored course by id and media type.
        if (mFirstLoad) {
            showHideLoadingView(getString(R.string.view_loading_text), true);
            if (NetworkStateUtil.isNetworkOnline(this)) {
                mDataFragment.getSingleCourse(requestParams);
            } else {
                mDataFragment.getSingleCourseDbAsync(mCurrentCourse.getCourseID(), mCurrentCourse.getMediaType());
            }
        }

        // mGuidebookIcon is non-null only once the guidebook controls are bound, so the refresh is
        // skipped until then.
        if (mGuidebookIcon != null) {
            updateDownloadEvent(null);
        }

        // Registered on each resume and unregistered in onPause, so download broadcasts arrive
        // only while the activity is in the foreground.
        registerDownloadListener();
        mFirstLoad = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Download updates stop here and resume through the refresh in onResume.
        unRegisterDownloadListener();
        //move activity to background
        moveTaskToBack(false);
    }

    /**
     * Only the course is saved, as Gson JSON; onCreate reads it back under the same key, while the
     * resume extras are not kept.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Gson gsonObj = new Gson();

        if (mCurrentCourse != null) {
            String currentCourse = gsonObj.toJson(mCurrentCourse);
            outState.putString(CURRENT_COURSE_KEY, currentCourse);
        }

        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDestroy() {
        // Releasing the command receiver, the service binding and the media-button receiver
        // happens after super.onDestroy.
        super.onDestroy();
        closeAudioController();
    }


    @Override
    public void onBackPressed() {
        // The last non-null fragment decides whether a visible player fragment gets the back press
        // instead of the activity.
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        Fragment lastFragment = getLastNotNull(allFragments);

        if (lastFragment instanceof AVPlayerFragment) {
            // A visible player fragment handles back through FragmentOnBackClickListener and the
            // activity stays; a hidden one falls through to the default back behaviour.
            if (lastFragment.isVisible()) {
                ((FragmentOnBackClickListener) lastFragment).onClick();
            } else {
                super.onBackPressed();
                OmnitureTracking.getInstance().trackScreen(OmnitureScreens.MY_COURSES_SCREEN, null);
            }

        } else {
            super.onBackPressed();
            OmnitureTracking.getInstance().trackScreen(OmnitureScreens.MY_COURSES_SCREEN, null);
        }
    }

    /**
     * Walks from the end of the list and skips null entries; an empty or all-null list returns
     * null, which fails the instanceof check in onBackPressed.
     */
    private Fragment getLastNotNull(List<Fragment> fragments) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f != null)
                return f;
        }
        return null;
    }

    @Override
    public void isActiveNetworkConnection(boolean isConnected) {

        // Index 3 is the share tab from setTabsList; it is disabled and dimmed while offline and
        // restored when back online.
        if (mOfflineBar != null) {
            if (isConnected) {
                mOfflineBar.setVisibility(View.GONE);
                mTabsList.get(3).getTabView().setEnabled(true);
                mTabsList.get(3).getTabView().setAlpha(FULL_ALPHA);
            } else {
                mOfflineBar.setVisibility(View.VISIBLE);
                mTabsList.get(3).getTabView().setEnabled(false);
                mTabsList.get(3).getTabView().setAlpha(SEMI_ALPHA);
            }
        }

        // Flags every lecture on the lectures page with the offline state and hands the same list
        // back so the page redraws; an empty or null list is skipped.
        LecturesFragment lecFragment = (LecturesFragment) mSectionsPagerAdapter.getItem(1);
        if (lecFragment.getLectures() != null && lecFragment.getLectures().size() > 0) {
            for (int i = 0; i < lecFragment.getLectures().size(); i++) {
                lecFragment.getLectures().get(i).setIsOffline(!isConnected);
            }

            lecFragment.setUpdateLectures(lecFragment.getLectures());
        }

        // The guidebook button is re-evaluated for the new connection state.
        enableOrDisableDownloadPDFButton();
    }

    /**
     * Online load path: copies the description and lecture list into the current course, fills the
     * lectures page, shows it, then asks for professors; the loading view stays until
     * updateProfessors.
     */
    public void updateLectures(Course courseObj, List<Lecture> updateLectureList) {
        mCurrentCourse.setDescription(courseObj.getDescription());
        mCurrentCourse.setLectures(updateLectureList);

        LecturesFragment lectureF = (LecturesFragment) mSectionsPagerAdapter.getItem(1);
        lectureF.setLectures(updateLectureList);

        mViewPager.setCurrentItem(1);
        callProfessorsRequest();
    }

    /**
     * Offline load path: replaces the current course with the stored one, flags every lecture
     * offline, fills the lectures and professors pages, then ends loading without a professors
     * request.
     */
    public void updateCourseOffline(Course courseObj) {
        mCurrentCourse = courseObj;

        for (int i = 0; i < courseObj.getLectures().size(); i++) {
            courseObj.getLectures().get(i).setIsOffline(true);
        }

        LecturesFragment lectureF = (LecturesFragment) mSectionsPagerAdapter.getItem(1);
        ProfessorsFragment professorF = (ProfessorsFragment) mSectionsPagerAdapter.getItem(2);
        lectureF.setLectures(courseObj.getLectures());
        professorF.setProfessors(courseObj.getProfessorsList());

        if (isTablet()) {
            // A professors string containing "|" shows the shared multiple-professors text;
            // otherwise the first professor's full name is shown, or the raw string if the list is
            // empty. E.g. "A|B" shows the multiple text.
            if (!mCurrentCourse.getProfessors().contains("|")) {
                if (mCurrentCourse.getProfessorsList().size() > 0) {
                    Professor sngProfessor = mCurrentCourse.getProfessorsList().get(0);
                    mCourseSubTitle.setText(StringUtil.produceProfessorFullName(sngProfessor));
                } else {
                    mCourseSubTitle.setText(mCurrentCourse.getProfessors());
                }
            } else {
                mCourseSubTitle.setText(R.string.lecture_multiple_professors);
            }
        }

        // Ends the load: shows the lectures page, hides the loading view, and forces the pager in
        // by setting mPagerOn false before showHidePager.
        mViewPager.setCurrentItem(1);
        showHideLoadingView(getString(R.string.view_loading_text), false);
        mPagerOn = false;
        showHidePager();
    }

    /**
     * Request failures are reported through Error.handleException and not rethrown.
     */
    private void callProfessorsRequest() {
        try {
            mDataFragment.getCourseProfessors(requestParams);
        } catch (Exception ex) {
            com.draratec.TGCviewer.accedoDev.utils.Error.handleException("callProfessorsRequest", ex, this);
        }
    }

    /**
     * Stores the professors on the course and the professors page, sets the subtitle with the same
     * rule as the offline path, then ends loading; a null list falls back to the raw professors
     * string.
     */
    public void updateProfessors(List<Professor> updateProfessorList) {
        mCurrentCourse.setProfessorsList(updateProfessorList);

        ProfessorsFragment professorF = (ProfessorsFragment) mSectionsPagerAdapter.getItem(2);
        professorF.setProfessors(updateProfessorList);

        if (isTablet()) {
            if (!mCurrentCourse.getProfessors().contains("|")) {
                if (updateProfessorList != null && updateProfessorList.size() > 0) {
                    Professor sngProfessor = updateProfessorList.get(0);
                    mCourseSubTitle.setText(StringUtil.produceProfessorFullName(sngProfessor));
                } else {
                    mCourseSubTitle.setText(mCurrentCourse.getProfessors());
                }
            } else {
                mCourseSubTitle.setText(R.string.lecture_multiple_professors);
            }
        }

        showHideLoadingView(getString(R.string.view_loading_text), false);
        mPagerOn = false;
        showHidePager();
    }

    /**
     * Cross-fades from the progress container to the retry container; the retry listener fades the
     * other way.
     */
    public void showRetryDialog(String mErrorMessage) {
        mErrorLoadingText.setText(mErrorMessage);
        AnimationHelpers.fadeSwitchViews(this, mProgressContainer, mRetryContainer);
    }

    /**
     * Returns the user to downloads: the result intent carries CLOUD_EXTRA_KEY. Below API 21 no
     * result is set and a flag on the application state is set instead; from 21 on the intent is
     * returned with RESULT_OK. The activity finishes in both cases.
     */
    private class CloudClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra(CLOUD_EXTRA_KEY, CLOUD_MANAGER_CODE);

            if (Build.VERSION.SDK_INT < 21) {
                DraraTecApplication.getInstance().getAppStateInfo().setIsFromResult(true);
            } else {
                setResult(Activity.RESULT_OK, intent);
            }

            finish();
        }
    }

    /**
     * The add order fixes the tab indices used elsewhere: 0 overview, 1 lectures, 2 professor, 3
     * share. Each tab gets its off and on drawables, its icon, text and clickable view, and one
     * shared click listener.
     */
    private void setTabsList() {
        OnTabClickListener listener = new OnTabClickListener();
        mTabsList = new ArrayList<>();
        CustomTab tempTab;

        View headerContainer = findViewById(R.id.tabs_container);

        //overview
        tempTab = new CustomTab(R.drawable.ic_overview_off, R.drawable.ic_overview_on);
        tempTab.setIconImageView((ImageView) headerContainer.findViewById(R.id.overview_icon));
        tempTab.setTabTextView((TextView) headerContainer.findViewById(R.id.overview_text));
        tempTab.setTabView(headerContainer.findViewById(R.id.overview_button));
        tempTab.getTabView().setOnClickListener(listener);
        mTabsList.add(tempTab);

        //lectures
        tempTab = new CustomTab(R.drawable.ic_play_off, R.drawable.ic_play_on);
        tempTab.setIconImageView((ImageView) headerContainer.findViewById(R.id.lectures_icon));
        tempTab.setTabTextView((TextView) headerContainer.findViewById(R.id.lectures_text));
        tempTab.setTabView(headerContainer.findViewById(R.id.lectures_button));
        tempTab.getTabView().setOnClickListener(listener);
        mTabsList.add(tempTab);

        //professor
        tempTab = new CustomTab(R.drawable.ic_professor_off, R.drawable.ic_professor_on);
        tempTab.setIconImageView((ImageView) headerContainer.findViewById(R.id.professor_icon));
        tempTab.setTabTextView((TextView) headerContainer.findViewById(R.id.professor_text));
        tempTab.setTabView(headerContainer.findViewById(R.id.professor_button));
        tempTab.getTabView().setOnClickListener(listener);
        mTabsList.add(tempTab);

        //share
        tempTab = new CustomTab(R.drawable.ic_share_off, R.drawable.ic_share_on);
        tempTab.setIconImageView((ImageView) headerContainer.findViewById(R.id.share_icon));
        tempTab.setTabTextView((TextView) headerContainer.findViewById(R.id.share_text));
        tempTab.setTabView(headerContainer.findViewById(R.id.share_button));
        tempTab.getTabView().setOnClickListener(listener);
        mTabsList.add(tempTab);
    }

    /**
     * The action bar title and home button are turned off; the custom back button handles
     * navigation, and the title view id depends on isTablet().
     */
    private void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        OnToolbarClick listener = new OnToolbarClick();

        mBackButton = (RelativeLayout) mToolbar.findViewById(R.id.back_button);
        mBackButton.setOnClickListener(listener);

        if (!isTablet()) {
            mTitle = (TextView) mToolbar.findViewById(R.id.text_title);
        } else {
            mTitle = (TextView) mToolbar.findViewById(R.id.text_title_tablet);
        }
    }

    private void setSelectedTab(int selectedTab) {

        // A repeat of the current tab is ignored.
        if (mLastSelectedTab == selectedTab) {
            return;
        }

        //check if the tab exists
        if (selectedTab > mSectionsPagerAdapter.getCount() || selectedTab < 0) {
            return;
        }

        //set the selected tab on
        for (CustomTab tempTab : mTabsList) {
            tempTab.setTabOnOff(false);
        }

        mTabsList.get(selectedTab).setTabOnOff(true);
        mLastSelectedTab = selectedTab;
    }

    /**
     * Opens the PDF viewer for the current course with a fade transition, applied right after
     * startActivity.
     */
    private void showGuideBook() {
        Intent intent = PDFViewerActivity.newInstance(CourseActivity.this, mCurrentCourse);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Toggles the pager. Hiding it shows the plain course image; showing it loads a blurred copy
     * behind the pager through a Fresco request with a BlurPostprocessor. With isTablet() the
     * pager container slides left; otherwise the ViewPager slides from the bottom.
     */
    public void showHidePager() {
        Uri imageUri = Uri.parse(mCurrentCourse.getImageURL());

        if (isTablet()) {
            if (mPagerOn) {
                AnimationHelpers.leftOutView(CourseActivity.this, mPagerContainer, mPagerAnimation);
                mPagerOn = false;
                mCourseImage.setImageURI(imageUri);
            } else {
                AnimationHelpers.leftInView(CourseActivity.this, mPagerContainer, mPagerAnimation);
                mPagerOn = true;
                // Reusing the image view's old controller with setOldController lets Fresco swap
                // the request on the same view.
                BlurPostprocessor blurProcessor = new BlurPostprocessor(this, 10, 4);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setPostprocessor(blurProcessor)
                        .build();

                PipelineDraweeController controller = (PipelineDraweeController)
                        Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request)
                                .setOldController(mCourseImage.getController())
                                .build();
                mCourseImage.setController(controller);
            }
        } else {
            if (mPagerOn) {
                AnimationHelpers.bottomOutView(CourseActivity.this, mViewPager, mPagerAnimation);
                mPagerOn = false;
                mCourseImage.setImageURI(imageUri);
            } else {
                AnimationHelpers.bottomInView(CourseActivity.this, mViewPager, mPagerAnimation);
                mPagerOn = true;
                BlurPostprocessor blurProcessor = new BlurPostprocessor(this, 10, 4);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setPostprocessor(blurProcessor)
                        .build();

                PipelineDraweeController controller = (PipelineDraweeController)
                        Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request)
                                .setOldController(mCourseImage.getController())
                                .build();
                mCourseImage.setController(controller);
            }
        }
    }

    /**
     * Course-image taps are disabled while the pager animates and restored when it ends, so a tap
     * cannot start showHidePager mid-animation; the image has no click listener until the first
     * animation ends.
     */
    private class PagerInOutListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            mCourseImage.setOnClickListener(null);

            // With isTablet() the ViewPager is made visible at the start of any animation, in case
            // it was GONE.
            if (isTablet() && mViewPager.getVisibility() == View.GONE) {
                mViewPager.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mCourseImage.setOnClickListener(new OnCourseImageListener());

            // Without isTablet() the ViewPager is set GONE only after a hide animation finishes,
            // so the slide-out stays visible while it runs.
            if (!isTablet() && !mPagerOn) {
                mViewPager.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

    private class OnTabClickListener implements View.OnClickListener {
        private Boolean smoothScrolling = true;

        @Override
        public void onClick(View v) {
            // The first three tabs bring the pager back if hidden and scroll to their page; share
            // shows the loading view and asks the presenter for a shortened course link, and
            // shareCourse hides the loading view again.
            switch (v.getId()) {
                case R.id.overview_button:
                    if (!mPagerOn) {
                        showHidePager();
                    }

                    mViewPager.setCurrentItem(0, smoothScrolling);
                    break;
                case R.id.lectures_button:
                    if (!mPagerOn) {
                        showHidePager();
                    }

                    mViewPager.setCurrentItem(1, smoothScrolling);
                    break;
                case R.id.professor_button:
                    if (!mPagerOn) {
                        showHidePager();
                    }

                    mViewPager.setCurrentItem(2, smoothScrolling);
                    break;
                case R.id.share_button:
                    showHideLoadingView(getString(R.string.view_loading_text), true);
                    mDataFragment.getShortenedLink(mCurrentCourse.getPdpUrl());
                    break;
            }
        }
    }

    private class OnPagerPageChange implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int index) {
            // Highlights the matching tab; index 2 and any higher index are tracked as the
            // professor screen.
            setSelectedTab(index);
            mSectionsPagerAdapter.getPageTitle(index);

            switch (index) {
                case 0:
                    OmnitureTracking.getInstance().trackScreen(OmnitureScreens.OVERVIEW_SCREEN, null);
                    break;
                case 1:
                    OmnitureTracking.getInstance().trackScreen(OmnitureScreens.LECTURES_SCREEN, null);
                    break;
                default:
                    OmnitureTracking.getInstance().trackScreen(OmnitureScreens.PROFESSOR_SCREEN, null);
                    break;
            }
        }

        @Override
        public void onPageScrolled(int index, float offset, int offsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class OnCourseImageListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Tapping the course image toggles the pager; this listener is installed only at the
            // end of each pager animation.
            showHidePager();
        }
    }

    private class OnToolbarClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Runs the back handling and then finishes, so the activity closes even when a visible
            // player fragment took the back press.
            if (v.getId() == R.id.back_button) {
                CourseActivity.this.onBackPressed();
                CourseActivity.this.finish();
            }
        }
    }

    private class OnLecturesRetryListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Fades back to the progress view and repeats the network request after 800 ms,
            // whatever the connection state.
            AnimationHelpers.fadeSwitchViews(CourseActivity.this, mRetryContainer, mProgressContainer);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mDataFragment.getSingleCourse(requestParams);
                }
            }, 800L);


        }
    }

    private class GuideBookClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // LOCAL opens the viewer and REMOTE starts the PDF download; IN_PROGRESS does nothing.
            // A null download means nothing started, so the icon stays and the viewer will not
            // open on completion.
            if (v.getId() == R.id.guide_book_button) {
                switch (mGuideBookStatus) {
                    case LOCAL:
                        showGuideBook();
                        break;
                    case REMOTE:
                        Download item = DownloadManagerService.getInstance().downloadPDF(mCurrentCourse);
                        if (item != null) {
                            mShowGuideBookOnDownload = true;
                            mGuidebookIcon.setVisibility(View.GONE);
                            mPdfProgressBar.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        }
    }

    private class ServiceConnection implements android.content.ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The binder doubles as the service interface; the service gets the course and
                // this activity as its listener before the media-button receiver is registered.
                // Errors are reported, not rethrown.
                serviceMonitor = (IServiceMonitor) service;
                serviceMonitor.createServiceMonitor(mCurrentCourse, CourseActivity.this);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mReceiverComponent = new ComponentName(CourseActivity.this, RemoteController.class);
                audioManager.registerMediaButtonEventReceiver(mReceiverComponent);
            } catch (Exception ex) {
                com.draratec.TGCviewer.accedoDev.utils.Error.handleException("CourseActivity", ex, this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs only when the connection to the service is lost, not on unbind; it clears the
            // monitor and drops the media-button receiver.
            serviceMonitor = null;
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.unregisterMediaButtonEventReceiver(mReceiverComponent);
        }
    }

    public class RemoteControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            }

        }
    }

    /**
     * Posts the change with runOnUiThread, which lets background callbacks call this; on the UI
     * thread it runs at once.
     */
    public void showHideLoadingView(String message, boolean show) {
        runOnUiThread(new OnHideShowLoading(message, show));
    }

    private class OnHideShowLoading implements Runnable {
        private String mMessage;
        private Boolean mShow;

        OnHideShowLoading(String message, boolean show) {
            mMessage = message;
            mShow = show;
        }

        @Override
        public void run() {
            // Hiding ignores the message; showing sets it, and a null or empty message clears the
            // text.
            if (!mShow) {
                mLoadingScreen.setVisibility(View.GONE);
            } else {
                mLoadingScreen.setVisibility(View.VISIBLE);

                if (!StringUtil.stringIsNullOrEmpty(mMessage)) {
                    mLoadingText.setText(mMessage);
                } else {
                    mLoadingText.setText("");
                }
            }
        }
    }

    public void shareCourse(String courseLink) {
        courseLink = courseLink.replace("http://", "https://");
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String shareBody = getString(R.string.share_course_text);
        shareBody = shareBody.replace("{course_name}", mCurrentCourse.getTitle());
        shareBody = shareBody.replace("{course_url}", courseLink);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app_title));
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_app_intent_course)));
        // The loading view shown by the share tab is hidden once the chooser starts.
        showHideLoadingView(getString(R.string.view_loading_text), false);
    }

    @Override
    public void setLectureAdapter(LecturesListAdapter adapter) {
        // Called to hand over the lectures page adapter that the player callbacks read.
        mLectureAdapter = adapter;
    }

    @Override
    public void AudioPlayStopUIEvent(Lecture lecture, int lecturePosition) {
        // Forwards straight to the service with no null check, so it needs the service connection
        // to have arrived.
        serviceMonitor.audioPlayStopUIEvent(lecture, lecturePosition);
    }

    @Override
    public void AudioSeekUIEvent(int seekTime) {
        serviceMonitor.audioSeekUIEvent(seekTime);
    }

    public void abortPlaying() {
        serviceMonitor.abortPlaying();
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void closeAudioController() {
        // The command receiver goes first, then the binding; clearing serviceBinder makes a second
        // call skip unbindService.
        unRegisterPlayerBC();

        if (serviceBinder != null) {
            unbindService(serviceBinder);
            serviceBinder = null;
        }
        // unbinding does not call onServiceDisconnected, which drops the media button receiver too
        if (mReceiverComponent != null) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(mReceiverComponent);
        }
    }

    /**
     * Sets the selected lecture's progress and marks it; it is saved with course progress only
     * when save is true. The adapter refresh is posted to the UI thread, which lets service
     * callbacks call this from another thread.
     */
    public void OnUpdateLectureComplete(final int time, boolean save) {
        int selectedLectureIndex = mLectureAdapter.getSelectedLectureIndex();
        final Lecture targetLecture = mLectureAdapter.getItem(selectedLectureIndex);
        targetLecture.setProgress(time);
        targetLecture.setIsMarked(true);

        if (save) {
            getDataFragment().updateLecture(targetLecture, true);
            getDataFragment().updateCourseProgress(targetLecture);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLectureAdapter.OnUpdateTimeEvent();
            }
        });
    }

    /**
     * Like OnUpdateLectureComplete but leaves the marked flag alone; a failure anywhere skips the
     * rest of the update without reporting it.
     */
    public void OnPlayerTiming(final int time, boolean save) {
        int selectedIndex = mLectureAdapter.getSelectedLectureIndex();
        try {
            final Lecture targetLecture = mLectureAdapter.getItem(selectedIndex);
            targetLecture.setProgress(time);

            if (save) {
                getDataFragment().updateLecture(targetLecture, true);
                getDataFragment().updateCourseProgress(targetLecture);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLectureAdapter.OnUpdateTimeEvent();
                }
            });
        } catch (Exception ex) {
        }
    }

    @Override
    public void updateMusicLectureStatus(int time, boolean save) {
        // The service's timing callback goes through the same path as onPlayerTiming.
        OnPlayerTiming(time, save);
    }

    @Override
    public void updatePlayerState(final Enums.PLAYER_STATE state) {
        // Player state can arrive off the UI thread, so the handling is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnPlayerStateChanged(state);
            }
        });
    }

    @Override
    public void displayErrorDialog() {
        // Hides the loading view and shows the cannot-play dialog on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getString(R.string.video_player_cannot_play);
                SimpleErrorDialogInfo mErrorDialogInfo = new SimpleErrorDialogInfo();
                mErrorDialogInfo.setMessage(title);

                showHideLoadingView("", false);
                showErrorDialog(mErrorDialogInfo);
            }
        });
    }

    @Override
    public void updateLastLectureProgress(Lecture lecture) {
        // Saves the given lecture and the course progress derived from it.
        getDataFragment().updateLecture(lecture, true);
        getDataFragment().updateCourseProgress(lecture);
    }

    public void OnPlayerStateChanged(Enums.PLAYER_STATE aState) {
        // SEEK and LOADING both show the loading view. PLAYING hides it, syncs the adapter with
        // the service's lecture position, starts listening for commands and checks the volume.
        // PAUSED stops listening. ENDED completes the lecture and moves on. FAILED stops listening
        // and shows an error.
        switch (aState) {
            case SEEK:
            case LOADING:
                showHideLoadingView(getString(R.string.view_loading_text), true);
                break;
            case PLAYING:
                showHideLoadingView(getString(R.string.view_loading_text), false);
                mLectureAdapter.setIsAudioPlaying(true);
                mLectureAdapter.setCurrentLectureIndex(serviceMonitor.getLecturePosition());
                mLectureAdapter.notifyDataSetChanged();

                registerPlayerBC();
                Tools.checkVolumeSettings(this, true);
                break;
            case PAUSED:
                mLectureAdapter.setIsAudioPlaying(false);
                mLectureAdapter.notifyDataSetChanged();
                unRegisterPlayerBC();
                break;
            case ENDED:
                unRegisterPlayerBC();
                int selectedIndex = mLectureAdapter.getSelectedLectureIndex();
                Lecture targetLecture = mLectureAdapter.getItem(selectedIndex);
                // Progress equal to the duration records the lecture as fully played; it is
                // tracked as complete, then saved with the course progress.
                targetLecture.setProgress(targetLecture.getDuration());
                targetLecture.setIsMarked(true);

                OmnitureTracking.getInstance().trackLectureCompleteEvent(OmnitureEvents.LECTURE_COMPLETE_CHECKED_EVENT, null, targetLecture);

                getDataFragment().updateLecture(targetLecture, true);
                getDataFragment().updateCourseProgress(targetLecture);

                mLectureAdapter.setIsAudioPlaying(false);
                mLectureAdapter.notifyDataSetChanged();

                // When startNextLecture returns false, the service closes its notification bar.
                boolean play = mLectureAdapter.startNextLecture();
                if (!play)
                    serviceMonitor.closeNotificationBar();
                break;
            case FAILED:
                unRegisterPlayerBC();
                mLectureAdapter.setIsAudioPlaying(false);
                mLectureAdapter.notifyDataSetChanged();
                showHideLoadingView(getString(R.string.view_loading_text), false);
                SimpleErrorDialogInfo mErrorDialogInfo = new SimpleErrorDialogInfo();
                mErrorDialogInfo.setMessage(CourseActivity.this.getString(R.string.player_cannot_play_lecture));
                showErrorDialog(mErrorDialogInfo);
                break;
            default:
                break;
        }
    }

    /**
     * Listens for the five player command actions; the null check makes repeated calls register
     * only once, and failures are reported.
     */
    private void registerPlayerBC() {
        try {
            if (mPlayerCmdHandler == null) {

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.draratec.TGCviewer.accedoDev.common.PLAYER.PAUSE");
                intentFilter.addAction("com.draratec.TGCviewer.accedoDev.common.PLAYER.PLAY");
                intentFilter.addAction("com.draratec.TGCviewer.accedoDev.common.PLAYER.NEXT");
                intentFilter.addAction("com.draratec.TGCviewer.accedoDev.common.PLAYER.PREV");
                intentFilter.addAction("com.draratec.TGCviewer.accedoDev.common.PLAYER.TOGGLE");
                mPlayerCmdHandler = new PlayerCommandHandler();
                registerReceiver(mPlayerCmdHandler, intentFilter);
            }
        } catch (Exception ex) {
            com.draratec.TGCviewer.accedoDev.utils.Error.handleException("registerPlayerBC", ex, this);
        }
    }

    /**
     * Safe to call repeatedly: it unregisters only while registered and clears the field so the
     * next registration starts fresh.
     */
    private void unRegisterPlayerBC() {
        try {
            if (mPlayerCmdHandler != null) {
                unregisterReceiver(mPlayerCmdHandler);
                mPlayerCmdHandler = null;
            }
        } catch (Exception ex) {
            com.draratec.TGCviewer.accedoDev.utils.Error.handleException("unRegisterPlayerBC", ex, this);
        }
    }

    @Override
    protected void updateDownloadEvent(Intent intent) {
        // A null intent means a full refresh; otherwise the broadcast is handled only if one of
        // its downloads matches this course's id and media type.
        super.updateDownloadEvent(intent);

        if (intent != null) {
            //check if download is relevant to current object
            ArrayList<Download> intentDownloadList = intent.getParcelableArrayListExtra("DOWNLOAD_ITEM_ARRAY");
            Boolean relevantDL = false;
            Boolean downloadCompletePDF = intent.getBooleanExtra("DOWNLOAD_UPDATE_PDF", false);
            Boolean downloadInProgress = intent.getBooleanExtra("DOWNLOAD_UPDATE_PROGRESS", false);
            Boolean downloadComplete = intent.getBooleanExtra("DOWNLOAD_COMPLETE", false);

            for (int i = 0; i < intentDownloadList.size(); i++) {
                if (intentDownloadList.get(i).getCourseId() == mCurrentCourse.getCourseID() &&
                        intentDownloadList.get(i).getMediaType().equals(mCurrentCourse.getMediaType())) {
                    relevantDL = true;
                    break;
                }
            }

            // Downloads for other courses return before updating anything, including the cloud
            // icon.
            if (!relevantDL) {
                return;
            }

            // A finished PDF updates the guidebook icon and opens the viewer if the user asked for
            // it from the button.
            if (downloadCompletePDF) {
                updatePDFIcon();

                if (mShowGuideBookOnDownload) {
                    showGuideBook();
                }
            }

            // Lecture download progress or completion refreshes the lectures page.
            if (downloadInProgress || downloadComplete) {
                BaseFragment fragment = (BaseFragment) mSectionsPagerAdapter.getItem(1);
                fragment.updateDownloadEvent();
            }

        } else {
            // The full refresh updates the PDF icon and the lectures page together.
            updatePDFIcon();
            BaseFragment fragment = (BaseFragment) mSectionsPagerAdapter.getItem(1);
            fragment.updateDownloadEvent();
        }

        // Reached for a null intent or a relevant download.
        updateDownloadCloud();
    }

    public void updatePDFIcon() {
        // REMOTE is the default when no download record exists or its status matches neither
        // branch below.
        mGuideBookStatus = Enums.CIRCULAR_PROGRESS.REMOTE;
        Download pdfDL = DownloadManagerService.getInstance().getDownloadById(FileUtils.getGuidebookName(mCurrentCourse));

        if (pdfDL != null) {

            // A successful download switches to the open-book icon with the button enabled and
            // returns early, skipping the network-based check at the end.
            if (pdfDL.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                mGuideBookStatus = Enums.CIRCULAR_PROGRESS.LOCAL;
                mGuideDownloadButton.setAlpha(FULL_ALPHA);
                mGuideDownloadButton.setEnabled(true);
                mPdfProgressBar.setVisibility(View.GONE);
                mGuidebookIcon.setVisibility(View.VISIBLE);
                mGuidebookIcon.setImageResource(R.drawable.ic_book_open);
                return;
            } else if (pdfDL.getStatus() == DownloadManager.STATUS_RUNNING ||
                    pdfDL.getStatus() == 0 ||
                    pdfDL.getStatus() == DownloadManager.STATUS_PENDING) {
                mGuideBookStatus = Enums.CIRCULAR_PROGRESS.IN_PROGRESS;
                mPdfProgressBar.setVisibility(View.VISIBLE);
                mGuidebookIcon.setVisibility(View.GONE);
                mGuidebookIcon.setImageResource(R.drawable.ic_cloud_download);
                return;
            }
        }

        // The remote state shows the cloud icon, then lets the network state decide whether the
        // button is enabled.
        mPdfProgressBar.setVisibility(View.GONE);
        mGuidebookIcon.setVisibility(View.VISIBLE);
        mGuidebookIcon.setImageResource(R.drawable.ic_cloud_download);

        enableOrDisableDownloadPDFButton();
    }

    /**
     * Disables the button only when offline and the guidebook is not fully downloaded. E.g.
     * offline with a successful download stays enabled; online it is always enabled. Does nothing
     * before the button is bound.
     */
    private void enableOrDisableDownloadPDFButton() {

        if (mGuideDownloadButton != null) {
            Download download = null;

            if (mCurrentCourse != null) {
                download = DownloadManagerService.getInstance().getDownloadById(FileUtils.getGuidebookName(mCurrentCourse));
            }

            if (!NetworkStateUtil.isNetworkOnline(this) && (download == null || download.getStatus() != DownloadManager.STATUS_SUCCESSFUL)) {
                mGuideDownloadButton.setAlpha(SEMI_ALPHA);
                mGuideDownloadButton.setEnabled(false);
            } else {
                mGuideDownloadButton.setAlpha(FULL_ALPHA);
                mGuideDownloadButton.setEnabled(true);
            }
        }
    }

    public CourseActivitySectionsAdapter getSectionsPagerAdapter() {
        return mSectionsPagerAdapter;
    }

    public CoursePresenterFragment getDataFragment() {
        return mDataFragment;
    }

    public TextView getActivityTitle() {
        return mTitle;
    }

    public Course getCurrentCourse() {
        return mCurrentCourse;
    }

    @Override
    public Lecture getLectureItem(int index) {
        return mLectureAdapter.getItem(index);
    }

    @Override
    public int getLectureItemCount() {
        return mLectureAdapter.getItemCount();
    }

    @Override
    public void setCurrentLectureItem(int index) {
        mLectureAdapter.setCurrentLectureIndex(index);
    }

    @Override
    public void onUpdateLectureComplete(int time, boolean save) {
        // The lowercase listener methods forward to the capitalized versions above, so both names
        // share one behaviour.
        OnUpdateLectureComplete(time, save);
    }

    @Override
    public void onPlayerTiming(int time, boolean save) {
        OnPlayerTiming(time, save);
    }

    @Override
    public void onUpdateCourseProgress(Lecture lecture) {
        getDataFragment().updateCourseProgress(lecture);
    }

    @Override
    public void onUpdateLecture(Lecture lecture, boolean save) {
        // Unlike the other save paths, this passes the caller's save flag through unchanged.
        getDataFragment().updateLecture(lecture, save);
    }

    @Override
    public void refreshLectureList() {
        mLectureAdapter.notifyDataSetChanged();
    }

    /**
     * Implemented by a fragment that takes over back presses; onBackPressed calls it for a visible
     * AVPlayerFragment.
     */
    public interface FragmentOnBackClickListener {
        void onClick();
    }

    public interface OnUserInteractionListener {
        public void onUserInteraction();
    }

    /**
     * Only one listener is held; setActivityListener replaces the previous one, and null stops
     * forwarding.
     */
    public OnUserInteractionListener activityListener;

    public void setActivityListener(OnUserInteractionListener listener) {
        activityListener = listener;
    }

    @Override
    public void onUserInteraction() {
        // Every user interaction with the activity is forwarded to the registered listener, if
        // any.
        super.onUserInteraction();
        if (activityListener != null) {
            activityListener.onUserInteraction();
        }
    }
}
