package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.adapters.LecturesListAdapter;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.novoda.downloadmanager.lib.DownloadManager;

import java.util.List;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.utils.FileUtils;

/**
 * The lectures page of CourseActivity: the lecture list, and the selection mode that removes
 * downloaded lectures.
 */
public class LecturesFragment extends BaseFragment implements View.OnClickListener {

    private static final String RESUME_POSITION_KEY = "resumePosition";
    private static final String IS_RESUME_LECTURE_KEY = "isResumeLecture";

    private List<Lecture> mLectures;
    private LecturesListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mEditDownloads;
    private LinearLayout mSelectionBar;
    private TextView mSelectedInfo;
    private TextView mRemoveSelected;
    private int mResumePosition;
    private boolean mIsResumeLecture;
    private boolean mSelectionMode;

    /**
     * The resume position is the 0-based list position of the lecture to select (and, with
     * isResumeLecture, to play) once the lectures arrive; -1 for none.
     */
    public static LecturesFragment newInstance(int resumePosition, boolean isResumeLecture) {
        Bundle args = new Bundle();
        args.putInt(RESUME_POSITION_KEY, resumePosition);
        args.putBoolean(IS_RESUME_LECTURE_KEY, isResumeLecture);
        LecturesFragment fragment = new LecturesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page restored with its activity resumes nothing, as CourseActivity does after a restore.
        mResumePosition = savedInstanceState == null ? getArguments().getInt(RESUME_POSITION_KEY, -1) : -1;
        mIsResumeLecture = savedInstanceState == null && getArguments().getBoolean(IS_RESUME_LECTURE_KEY, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lectures, container, false);
        mEditDownloads = (TextView) view.findViewById(R.id.lectures_edit_downloads);
        mSelectionBar = (LinearLayout) view.findViewById(R.id.lectures_selection_bar);
        mSelectedInfo = (TextView) view.findViewById(R.id.lectures_selected_info);
        mRemoveSelected = (TextView) view.findViewById(R.id.lectures_remove_selected);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.lectures_recycler_view);

        mEditDownloads.setOnClickListener(this);
        mRemoveSelected.setOnClickListener(this);
        view.findViewById(R.id.lectures_select_all).setOnClickListener(this);
        view.findViewById(R.id.lectures_cancel_selection).setOnClickListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter registers itself with the activity, which drives it from the players.
        mAdapter = new LecturesListAdapter((CourseActivity) getActivity(), mRecyclerView);
        mAdapter.setIsResumeLectureSelected(mIsResumeLecture);
        mRecyclerView.setAdapter(mAdapter);

        showLectures();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dialogs of the course screen (such as the expired session warning) answer to this page.
        getBaseActivity().setCurrentFragment(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A resume playback still waiting must not open the player on a closing screen.
        mAdapter.setIsActivityClosed(true);
        mAdapter = null;
        mSelectionMode = false;
    }

    /** a new lecture list for the course; the resume lecture, if any, is marked on the first one **/
    public void setLectures(List<Lecture> lectures) {
        mLectures = lectures;

        if (mResumePosition >= 0 && mResumePosition < lectures.size()) {
            lectures.get(mResumePosition).setLastLecture(true);
        }

        showLectures();
    }

    /** the same lectures with changed state (offline flags, progress); the selected row stays **/
    public void setUpdateLectures(List<Lecture> lectures) {
        mLectures = lectures;
        showLectures();
    }

    public List<Lecture> getLectures() {
        return mLectures;
    }

    @Override
    public void updateDownloadEvent() {
        // Rows read their download state from DownloadManagerService when bound.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            updateRemoveButtons();
        }
    }

    /**
     * Out of selection mode, the edit button shows while the course has finished downloads. In
     * selection mode, the bar tells how many downloads are selected and their size, and removal
     * is enabled once one is selected.
     */
    public void updateRemoveButtons() {
        if (mAdapter == null)
            return;

        Course course = ((CourseActivity) getActivity()).getCurrentCourse();
        boolean hasDownloads = DownloadManagerService.getInstance().getLectureDownloadedCount(course.getCourseID(), course.getMediaType()) > 0;

        if (mSelectionMode && !hasDownloads) {
            setSelectionMode(false);
            return;
        }

        mEditDownloads.setVisibility(!mSelectionMode && hasDownloads ? View.VISIBLE : View.GONE);
        mSelectionBar.setVisibility(mSelectionMode ? View.VISIBLE : View.GONE);

        long[] selectedInfo = mAdapter.getSelectedInfo();
        mSelectedInfo.setText(getString(R.string.lectures_selected_info, selectedInfo[0],
                Formatter.formatShortFileSize(getActivity(), selectedInfo[1])));
        mRemoveSelected.setEnabled(mAdapter.getSelectedCounter() > 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lectures_edit_downloads:
                setSelectionMode(true);
                break;

            case R.id.lectures_select_all:
                mAdapter.selectAll(true);
                updateRemoveButtons();
                break;

            case R.id.lectures_remove_selected:
                removeSelectedDownloads();
                break;

            case R.id.lectures_cancel_selection:
                setSelectionMode(false);
                break;
        }
    }

    /** selection mode lists the finished downloads only, each with a close icon that selects it **/
    private void setSelectionMode(boolean selectionMode) {
        mSelectionMode = selectionMode;
        mAdapter.selectAll(false);
        mAdapter.resetSelectedCounter();
        mAdapter.setSelectedList(selectionMode ? 1 : 0);
        updateRemoveButtons();
    }

    private void removeSelectedDownloads() {
        for (Lecture lecture : mAdapter.getLectures()) {
            if (lecture.isSelected()) {
                Download download = DownloadManagerService.getInstance().getDownloadById(FileUtils.getLectureName(lecture));
                if (download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                    DownloadManagerService.getInstance().removeItem(download);
                }
            }
        }

        setSelectionMode(false);
        getBaseActivity().updateDownloadCloud();
    }

    private void showLectures() {
        if (mAdapter == null || mLectures == null)
            return;

        mAdapter.updateItems(mLectures);

        if (mResumePosition >= 0 && mResumePosition < mLectures.size()) {
            mRecyclerView.scrollToPosition(mResumePosition);
            // Applied once: later lists (reloads, network changes) keep the user's own selection.
            mResumePosition = -1;
        }

        updateRemoveButtons();
    }
}
