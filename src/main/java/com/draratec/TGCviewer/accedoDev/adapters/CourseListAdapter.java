/*
 * Shows courses in a RecyclerView grid, with an optional footer row for a loading indicator. Each
 * position gets its own view type, and onCreateViewHolder uses it to pick a left, middle or right
 * cell layout from the column count, which is set once from the hosting BaseActivity's screen-size
 * checks. onBindViewHolder fills a cell from the Course and works out whether it is usable
 * offline, writing that flag back onto the Course. The click handler reads the same flag and list
 * to open CourseActivity or show a toast, so the list and these flags are shared between binding
 * and clicks.
 */
package com.draratec.TGCviewer.accedoDev.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.activities.BaseActivity;
import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;
import com.draratec.TGCviewer.accedoDev.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.utils.StringUtil;

public class CourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept apart from course view types, which are position + 1 and so always at least 1.
     */
    private static final int TYPE_FOOTER = -1;

    private final static float FULL_ALPHA = 1;
    /**
     * Alpha for dimmed rows whose course cannot be opened offline.
     */
    private final static float SEMI_ALPHA = 0.4f;
    private List<Course> mCourses;
    private int mColumnsNumber;
    /**
     * Reset to 0 at the start of each bind and used only within that bind.
     */
    private int mProfessorNumber;
    private Context mContext;
    private boolean mIsFromSearch;
    /**
     * When true, getItemCount adds one row after the last course for the footer.
     */
    private boolean mShouldShowFooter;

    /**
     * The context must be a BaseActivity, since setTotalColumnsPages casts it, and an Activity for
     * the click handler's startActivityForResult.
     */
    public CourseListAdapter(Context context, boolean isFromSearch) {
        mContext = context;
        mIsFromSearch = isFromSearch;
        mCourses = new ArrayList<>();
        setTotalColumnsPages();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_grid_footer, parent, false);
            return new FooterViewHolder(view);
        } else {
            // viewType is position + 1, so with 2 columns: position 0 gives 1 (left), 1 gives 2
            // (right), 2 gives 3 (left). With 4 columns, types 2 and 3 are middle, 4 is right and
            // 5 is left again.
            boolean isRightSide = viewType % mColumnsNumber == 0;
            boolean isLeftSide = ((viewType - 1) % mColumnsNumber == 0);

            // always left side if at index 0
            if (viewType == 1 || isLeftSide) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_grid_course_container_left, parent, false);
            }// when isTablet
            else if (!isRightSide) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_grid_course, parent, false);
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_grid_course_container_right, parent, false);
            }
            return new ViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {

        // A distinct type per position means RecyclerView reuses a holder only for a position with
        // the same type, so each cell keeps its left, middle or right layout.
        return isFooter(position) ? TYPE_FOOTER : position + 1;
    }

    /**
     * The first check that passes wins, in the order sw600, sw720, sw800; a tablet matching none
     * gets 4 columns and a phone gets 2.
     */
    private void setTotalColumnsPages() {
        if (((BaseActivity) mContext).isTablet()) {
            if (((BaseActivity) mContext).isSw600()) {
                mColumnsNumber = 4;
            } else if (((BaseActivity) mContext).isSw720()) {
                mColumnsNumber = 5;
            } else if (((BaseActivity) mContext).isSw800()) {
                mColumnsNumber = 6;
            } else {
                mColumnsNumber = 4;
            }
        } else {
            mColumnsNumber = 2;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // With an empty list nothing is bound, including the footer, which has nothing to bind
        // anyway.
        if (!mCourses.isEmpty()) {

            // Must come before mCourses.get, since the footer position equals the list size and
            // would be out of range.
            if (isFooter(position)) {
                return;
            }

            final Course course = mCourses.get(position);

            if (holder instanceof ViewHolder) {

                final ViewHolder viewHolder = (ViewHolder) holder;

                // With no URL the image is left unchanged, so the view keeps what it already
                // shows.
                if (!StringUtil.stringIsNullOrEmpty(course.getImageURL())) {
                    Uri imageURI = Uri.parse(course.getImageURL());
                    viewHolder.courseImage.setImageURI(imageURI);
                }

                if (!StringUtil.stringIsNullOrEmpty(course.getTitle())) {
                    viewHolder.title.setText(course.getTitle());
                }

                // Throws NumberFormatException on non-numeric text. An empty text counts as no
                // professor.
                mProfessorNumber = 0;
                if (!StringUtil.stringIsNullOrEmpty(course.getProfessorsNumber())) {
                    mProfessorNumber = Integer.parseInt(course.getProfessorsNumber());
                }

                // Only the exact text "Audio" selects the audio icon; null, empty or any other
                // value gets the screen icon.
                if (!StringUtil.stringIsNullOrEmpty(course.getMediaType()) && course.getMediaType().equals("Audio")) {
                    viewHolder.mediaTypeImage.setImageResource(R.drawable.ic_audio_placeholder);
                } else {
                    viewHolder.mediaTypeImage.setImageResource(R.drawable.ic_screen_placeholder);
                }

                // For example a count of "1" shows "- " plus the professor names, "3" shows "- "
                // plus the shared multiple-professors string, and "0" hides the author line.
                if (!StringUtil.stringIsNullOrEmpty(course.getProfessors())) {
                    if (mProfessorNumber == 0) {
                        viewHolder.author.setVisibility(View.GONE);
                    } else if (mProfessorNumber == 1) {
                        String courseProfessor = "- " + course.getProfessorNames();
                        viewHolder.author.setText(courseProfessor);
                        viewHolder.author.setVisibility(View.VISIBLE);
                    } else {
                        String courseProfessor = "- " + mContext.getResources().getString(R.string.lecture_multiple_professors);
                        viewHolder.author.setText(courseProfessor);
                        viewHolder.author.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.author.setVisibility(View.GONE);
                }

                // Counted by the download service singleton for this course id and media type.
                int downloadedLectures = DownloadManagerService.getInstance().getAllDownloadedCount(course.getCourseID(), course.getMediaType());
                //we have some downloads so we show them to the viewer
                if (downloadedLectures > 0) {
                    viewHolder.downloadedLectures.setText(String.valueOf(downloadedLectures));
                    viewHolder.downloadedLectures.setVisibility(View.VISIBLE);
                    //courses with downloads stay usable without a connection
                    course.setIsOffline(false);
                } else {
                    viewHolder.downloadedLectures.setVisibility(View.GONE);
                    // online, a course that an offline bind marked is usable again
                    if (NetworkStateUtil.isNetworkOnline(mContext))
                        course.setIsOffline(false);
                }
                // Read after the resets above, so it is false only for a course already marked
                // offline that has no downloads while the network is down.
                boolean col_enabled = !course.isOffline();
                //Disable the offline courses that don't have downloads and enable the rest
                if (course.isOffline()) {
                    viewHolder.view.setAlpha(SEMI_ALPHA);
                    viewHolder.courseImage.setEnabled(col_enabled);
                    viewHolder.author.setEnabled(col_enabled);
                    viewHolder.mediaTypeImage.setEnabled(col_enabled);
                    viewHolder.title.setEnabled(col_enabled);
                } else {
                    // Marks the course offline so the click handler and later binds see it, since
                    // col_enabled was computed before this change.
                    if (downloadedLectures == 0 && !NetworkStateUtil.isNetworkOnline(mContext)) {
                        course.setIsOffline(true);
                        viewHolder.view.setAlpha(SEMI_ALPHA);
                        viewHolder.courseImage.setEnabled(false);
                        viewHolder.author.setEnabled(false);
                        viewHolder.mediaTypeImage.setEnabled(false);
                        viewHolder.title.setEnabled(false);
                    } else {
                        viewHolder.view.setAlpha(FULL_ALPHA);
                        viewHolder.courseImage.setEnabled(col_enabled);
                        viewHolder.author.setEnabled(col_enabled);
                        viewHolder.mediaTypeImage.setEnabled(col_enabled);
                        viewHolder.title.setEnabled(col_enabled);
                    }
                }
            }
        }
    }

    /**
     * Only reached with the footer shown, as otherwise getItemCount stops at the list size.
     */
    public boolean isFooter(int position) {
        return (position == mCourses.size());
    }

    /**
     * Refreshes every row, not just the footer.
     */
    public void showFooter(boolean showFooter) {
        this.mShouldShowFooter = showFooter;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mShouldShowFooter ? mCourses.size() + 1 : mCourses.size();
    }

    public Course getItem(int position) {
        return mCourses.get(position);
    }

    public void updateItems(List<Course> items) {
        this.mCourses.clear();
        if (items != null) {
            this.mCourses.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Takes the same steps as updateItems: clears, copies a non-null list and refreshes.
     */
    public void updateItemsWithDownloads(List<Course> items) {
        this.mCourses.clear();
        if (items != null) {
            this.mCourses.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends after existing courses; a null list only triggers the refresh.
     */
    public void addItems(List<Course> items) {
        if (items != null) {
            this.mCourses.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps in a new empty list instead of clearing, so a list obtained earlier from getCourses
     * keeps its items; no notify call is made here.
     */
    public void emptyCoursesList() {
        this.mCourses = new ArrayList<>();
    }

    /**
     * Returns the adapter's own list, so changes made by the caller change what the adapter shows.
     */
    public List<Course> getCourses() {
        return this.mCourses;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View view;
        public SimpleDraweeView courseImage;
        public TextView title;
        public TextView author;
        public ImageView mediaTypeImage;
        public TextView downloadedLectures;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            courseImage = view.findViewById(R.id.course_image);
            title = view.findViewById(R.id.title_text);
            author = view.findViewById(R.id.author_text);
            mediaTypeImage = view.findViewById(R.id.media_type_image);
            downloadedLectures = view.findViewById(R.id.downloaded_lectures_text);

            //as we do click in all items we will remove the ripple for the transition
            view.setOnClickListener(this);
            // When the root is not the grid item itself, its first child is treated as the grid
            // item and the root takes the clicks.
            if (view.getId() != R.id.item_grid_view) {
                ViewGroup viewGroup = (ViewGroup) view;
                View itemGridView = viewGroup.getChildAt(0);
                view.setBackgroundDrawable(null);
                itemGridView.setClickable(false); //otherwise item click is not processed as we have clickable child view

            }

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Only course rows use this holder, so the layout position indexes mCourses directly.
            int position = getLayoutPosition();

            Gson gson = new Gson();
            Course course = mCourses.get(position);
            // Uses the offline flag that the last bind left on this course.
            if (!course.isOffline()) {
                Intent intent = new Intent(mContext, CourseActivity.class);
                String currentCourse = gson.toJson(course);
                // The whole course goes to CourseActivity as JSON under "currentCourse", with
                // request code 1 for the result.
                intent.putExtra("currentCourse", currentCourse);
                ((Activity) mContext).startActivityForResult(intent, 1);
                if (mIsFromSearch) {
                    //below code is intended to go back to all courses when user returns to main after he searched.
                    Handler handler = new Handler();
                    // Runs after CourseActivity.DELAY_VISIBLE_PAGE milliseconds on the looper of
                    // the thread that handled the click, and only switches pages when the context
                    // is a MainActivity.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (mContext == null) {
                                return;
                            }
                            if (mContext instanceof MainActivity) {
                                ((MainActivity) mContext).setVisiblePage(0);
                            }
                        }
                    }, CourseActivity.DELAY_VISIBLE_PAGE);
                }
            } else {
                // Offline courses cannot be opened; only the toast is shown.
                Tools.showCustomToast(mContext, mContext.getResources().getString(R.string.offline_toast_text));
            }
        }
    }

    /**
     * Holds the footer's progress bar; onBindViewHolder returns before touching it.
     */
    protected class FooterViewHolder extends RecyclerView.ViewHolder {

        ProgressBar loadMoreProgressBar;

        public FooterViewHolder(View view) {
            super(view);
            loadMoreProgressBar = view.findViewById(R.id.footer_progress_bar);
        }
    }
}
