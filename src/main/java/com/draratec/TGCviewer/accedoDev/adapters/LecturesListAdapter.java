/*
 * Binds a course's lectures into a RecyclerView, showing each lecture's title, description,
 * duration, progress, completion checkbox and a download control whose look follows the lecture's
 * stored Download record. Row taps lead to playback (a Bundle handed to an AVPlayerFragment
 * through the hosting CourseActivity), to seek and skip requests sent back through the activity's
 * IAudioPlayerUIEvents, or to download start, pause and resume through DownloadManagerService. The
 * context must be a CourseActivity: the constructor registers the adapter with it and reads its
 * current course. Shared state (selected lecture index, audio-playing flag, seek-drag flag, list
 * mode and selection count) is written by the activity and the row handlers and read back by
 * onBindViewHolder, so many handlers end with notifyDataSetChanged to rebind. In list mode 1 only
 * lectures with a completed download get the full row layout; the rest inflate an empty layout
 * that binding skips.
 */
package com.draratec.TGCviewer.accedoDev.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.novoda.downloadmanager.lib.DownloadManager;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.activities.BaseActivity;
import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureEvents;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.fragments.ui.AVPlayerFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.LecturesFragment;
import com.draratec.TGCviewer.accedoDev.interfaces.IAudioPlayerUIEvents;
import com.draratec.TGCviewer.accedoDev.interfaces.IDownloadButtonPushEvent;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.utils.AnimationHelpers;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;
import com.draratec.TGCviewer.accedoDev.utils.StorageUtils;
import com.draratec.TGCviewer.accedoDev.utils.Tools;
import com.draratec.TGCviewer.accedoDev.widgets.CircularProgress;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.utils.FileUtils;
import draratec.com.framework.utils.StringUtil;

public class LecturesListAdapter extends RecyclerView.Adapter<LecturesListAdapter.ViewHolder>
{
    /**
     * Rows whose lecture is offline and not downloaded locally are drawn at SEMI_ALPHA; every
     * other full row is reset to FULL_ALPHA, because recycled holders keep their previous alpha.
     */
    private static final float FULL_ALPHA = 1.0f;
    private static final float SEMI_ALPHA = 0.4f;

    private Context               mContext;
    private List<Lecture>         mLecturesList;
    private Bitmap mPlayImage;
    private Bitmap mPauseImage;
    private Bitmap mResumeImage;
    private boolean mIsAudioPlaying;
    /**
     * Position in mLecturesList of the lecture shown as selected or playing; -1 means none. It is
     * set by the activity through setCurrentLectureIndex, by binding a lecture flagged as the last
     * one, and by startNextLecture, and the seek and next/previous logic index the list with it.
     */
    private int mSelectedLectureIndex;
    private IAudioPlayerUIEvents mAudioListener;
    /**
     * When true, binding the row of the last-played lecture also starts its playback after a short
     * delay.
     */
    private boolean isResumeLectureSelected;
    private RecyclerView mRecyclerView;
    /**
     * True only while the user drags a seek bar; OnUpdateTimeEvent returns early then, so player
     * time updates do not overwrite the position being dragged.
     */
    private boolean mIsSeekBarMoving;
    /**
     * Checked by the delayed resume runnable so playback is not started once the activity reports
     * it has closed.
     */
    private boolean mIsActivityClosed;
    private boolean mIsAudioCourse;
    private final Course course;
    private DownloadClickEventHandler downloadClickHandler;
    /**
     * Starts as the most recently created holder and is then replaced by the holder that received
     * a click or began a seek drag; playAudio and onProgressChanged write into it.
     */
    private ViewHolder currentViewHolder;
    /**
     * List mode. 0 is the normal list with download controls. Any non-zero value turns download
     * buttons into selection toggles, and the value 1 also makes getItemViewType hide lectures
     * without a completed download.
     */
    private int selectedList;
    /**
     * Number of selected lectures; selectAll recounts it from scratch and localModeClickEvent
     * moves it by one per toggle.
     */
    private int selectedCounter;

    public LecturesListAdapter(Context context,RecyclerView recyclerView)
    {
        // sync the system download manager with the database
        DownloadManagerService.getInstance().syncSystemManagerWithDatabase();
        // No lecture is selected until the activity sets one or a bound lecture flagged as last
        // played claims the selection.
        mSelectedLectureIndex = -1;
        selectedCounter = 0;
        mContext = context;
        // The cast fails for any context that is not a CourseActivity. Registering here lets the
        // activity push play state and time updates back into this adapter.
        mAudioListener = (CourseActivity)context;
        mAudioListener.setLectureAdapter(this);
        mRecyclerView = recyclerView;
        course = ((CourseActivity)mAudioListener).getCurrentCourse();
        // The comparison is exact and case-sensitive, and the result fixes for the whole adapter
        // whether the inline audio player section is used and whether play buttons call playAudio
        // or playVideo.
        mIsAudioCourse = course.getMediaType().equals("Audio");
        this.downloadClickHandler = new DownloadClickEventHandler();
        // The list starts empty, so no rows show until updateItems supplies lectures.
        mLecturesList = new ArrayList<>();
        initializeResources();
    }

    /**
     * Decodes the play, pause and resume icons once so binding can reuse the same three bitmaps
     * for every row.
     */
    public void initializeResources()
    {
        mPlayImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_play_circle_filled_white_48dp);
        mPauseImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_pause_circle_filled);
        mResumeImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_play_resume);
    }

    @Override
    public int getItemCount()
    {
        return mLecturesList.size();
    }

    /**
     * Fills a full row from its lecture: texts and times, the download control's mode, the
     * checkbox, the description state, the audio or video play controls, enabling, and finally the
     * claim of selection by the last-played lecture. Any exception is passed to the shared error
     * handler instead of being rethrown.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        try
        {
            // Holders of any other type never looked up their child views (their constructor
            // returns early), so every field used below would be null.
            if(holder.itemType != 0)
            {
                return;
            }

            final Lecture lectureItem = mLecturesList.get(position);
            // Rebinding also clears the highlight, which matters because holders are recycled
            // between positions.
            holder.selectContainer.setSelected(mSelectedLectureIndex == position);

            if (!StringUtil.stringIsNullOrEmpty(lectureItem.getTitle()))
            {
                Spanned spanned;
                // API 24 and later take the flagged fromHtml overload; older versions only have
                // the single-argument form. The parsed title goes to both the normal and the audio
                // layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    spanned = Html.fromHtml(lectureItem.getTitle(), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(lectureItem.getTitle());
                }
                holder.title.setText(spanned);
                holder.audioTitleText.setText(spanned);
            }

            // The description section, including its own copy of the title, is filled only when
            // the lecture has a description.
            if (!StringUtil.stringIsNullOrEmpty(lectureItem.getDescription()))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    holder.lectureTitle.setText(Html.fromHtml(lectureItem.getTitle(), Html.FROM_HTML_MODE_LEGACY));
                    holder.description.setText(Html.fromHtml(lectureItem.getDescription(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.lectureTitle.setText(Html.fromHtml(lectureItem.getTitle()));
                    holder.description.setText(Html.fromHtml(lectureItem.getDescription()));
                }
            }

            holder.totalTime.setText(StringUtil.timerDurationSetter((lectureItem.getDuration())));
            holder.audioTotalTime.setText(StringUtil.timerDurationSetter(lectureItem.getDuration()));

            // The bar's maximum is the duration, so progress and duration must share one unit; a
            // lecture halfway through shows the bar half full.
            holder.lectureProgressBar.setMax(lectureItem.getDuration());
            holder.lectureProgressBar.setProgress(lectureItem.getProgress());
            holder.elapsedTime.setText(StringUtil.timerDurationSetter(lectureItem.getProgress()));

            // Becomes true only when the lecture's download has completed; together with isOffline
            // it decides the enabling below.
            boolean isLocalMode = false;

            if(lectureItem.isLectureAbleToDownload())
            {
                holder.downloadButton.setVisibility(View.VISIBLE);

                // Download records are looked up by the name FileUtils derives from the lecture,
                // the same key used by every lookup in this adapter.
                String downloadId = FileUtils.getLectureName(lectureItem);
                Download download = DownloadManagerService.getInstance().getDownloadById(downloadId);

                if(download != null)
                {
                    // In any selection mode the button shows a close icon, red when the lecture is
                    // selected, and a tap on it reaches localModeClickEvent instead of a download
                    // action.
                    if(selectedList != 0)
                    {
                        int icon = lectureItem.isSelected() ?
                                R.drawable.ic_times_close_icon_red : R.drawable.ic_times_close_icon;
                        isLocalMode = download.getStatus() == DownloadManager.STATUS_SUCCESSFUL;
                        holder.downloadButton.setLocalMode(icon);
                    } else {

                        // status 8 is a completed download
                        int mode = download.getStatus();
                        // Status 0 and running show live progress, paused offers resume with the
                        // progress so far, and a completed download shows a local icon matching
                        // the course's media type; any other status falls back to remote mode so
                        // the user can start the download again.
                        switch(mode)
                        {
                            case 0:
                            case DownloadManager.STATUS_RUNNING:
                                holder.downloadButton.setInProgressMode(download.getTotalProgress());
                                break;
                            case DownloadManager.STATUS_PAUSED:
                                holder.downloadButton.setResumeMode(download.getTotalProgress());
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                int image = mIsAudioCourse ? R.drawable
                                        .ic_local_audio : R.drawable.ic_local_video;
                                holder.downloadButton.setLocalMode(image);
                                isLocalMode = true;
                                break;
                            default:
                                holder.downloadButton.setRemoteMode();
                                break;
                        }
                    }
                } else {
                    holder.downloadButton.setRemoteMode();
                }

                // The position travels with the button so DownloadClickEventHandler callbacks can
                // index mLecturesList.
                holder.downloadButton.setPosition(position);
            } else {
                holder.downloadButton.setVisibility(View.GONE);
            }


            if (!StringUtil.stringIsNullOrEmpty(lectureItem.getNumber().toString()))
            {
                holder.lectureNumber.setText(lectureItem.getNumber().toString());
            }

            // Setting the checkbox here also fires onCheckedChanged, which writes to the database
            // only when the new value differs from the lecture's stored mark, so binding does not
            // trigger updates.
            if (lectureItem.getIsMarked()) {
                holder.lectureChecked.setChecked(true);
            } else {
                holder.lectureChecked.setChecked(false);
            }

            // The visibility comes from a flag on the lecture that onClick toggles, so an expanded
            // description survives recycling and scrolling.
            if (lectureItem.isDescriptionVisible())
            {
                holder.descriptionContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.descriptionContainer.setVisibility(View.GONE);
            }

            if(mIsAudioCourse)
            {
                holder.audioSeekBar.setMax(lectureItem.getDuration());

                // On API 16 to 20 the seek bar thumb is tinted white through a colour filter.
                if (Build.VERSION.SDK_INT > 15 && Build.VERSION.SDK_INT < 21)
                {
                    int whiteColor = mContext.getResources().getColor(R.color.white);
                    holder.audioSeekBar.getThumb().setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
                }

                // The selected row reflects play state: while playing it shows the animated
                // signal, a pause icon and the audio layout in place of the normal one; when
                // stopped it shows the normal layout with a play icon at progress 0 or below and a
                // resume icon otherwise, for example progress 120 gives the resume icon.
                if(mSelectedLectureIndex == position)
                {
                    holder.audioTitleText.setSelected(true);
                    holder.audioSeekBar.setProgress(lectureItem.getProgress());
                    holder.audioElapsedTime.setText(StringUtil.timerDurationSetter(lectureItem.getProgress()));

                    if(mIsAudioPlaying)
                    {
                        holder.audioSignalImage.setVisibility(View.VISIBLE);
                        // The signal image's background must be an AnimationDrawable for this cast
                        // to succeed.
                        AnimationDrawable animation = (AnimationDrawable) holder.audioSignalImage.getBackground();
                        animation.start();
                        holder.playPauseImage.setImageBitmap(mPauseImage);
                    } else {
                        holder.audioSignalImage.setVisibility(View.GONE);
                        AnimationDrawable animation = (AnimationDrawable) holder.audioSignalImage.getBackground();
                        animation.stop();
                        boolean isStarter = lectureItem.getProgress() <= 0;
                        holder.playPauseImage.setImageBitmap(isStarter ? mPlayImage : mResumeImage);
                    }

                    holder.audioSeekBar.setProgress(lectureItem.getProgress());
                    holder.lectureLayout.setVisibility(mIsAudioPlaying ? View.GONE : View.VISIBLE);
                    holder.audioLectureLayout.setVisibility(mIsAudioPlaying ? View.VISIBLE : View.GONE);
                }
                else
                {
                    // Non-selected rows are reset explicitly because a recycled holder may still
                    // carry the playing look of another position.
                    holder.audioSignalImage.setVisibility(View.GONE);
                    AnimationDrawable animation = (AnimationDrawable) holder.audioSignalImage.getBackground();
                    animation.stop();
                    holder.audioTitleText.setSelected(false);
                    holder.playPauseImage.setImageBitmap(mPlayImage);
                    holder.lectureLayout.setVisibility(View.VISIBLE);
                    holder.audioLectureLayout.setVisibility(View.GONE);
                }
            }
            else
            {
                // Video courses only switch the icon: the selected row shows resume, every other
                // row shows play.
                if(mSelectedLectureIndex == position)
                {
                    holder.playPauseImage.setImageBitmap(mResumeImage);
                }
                else
                {
                    holder.playPauseImage.setImageBitmap(mPlayImage);
                }
            }

            // A row is enabled unless the lecture is offline without a completed download. For
            // example isOffline false gives enabled; isOffline true with a successful download
            // gives enabled; isOffline true with no download gives disabled controls at 0.4 alpha.
            boolean isEnabled = !lectureItem.isOffline() || isLocalMode;
            holder.lectureChecked.setEnabled(isEnabled);
            holder.audioSeekBar.setEnabled(isEnabled);
            holder.downloadButton.setEnabled(isEnabled);
            holder.audioBackwardButton.setEnabled(isEnabled);
            holder.audioForwardButton.setEnabled(isEnabled);
            holder.playPauseButton.setEnabled(isEnabled);

            if (!isEnabled)
            {
                holder.view.setAlpha(SEMI_ALPHA);
            }
            else
            {
                holder.view.setAlpha(FULL_ALPHA);
            }

            // The lecture flagged as last played, with some progress, claims the selection once;
            // clearing the flag stops later rebinds from claiming it again.
            if (lectureItem.isLastLecture() && lectureItem.getProgress() > 0)
            {
                lectureItem.setLastLecture(false);
                mSelectedLectureIndex = position;
                holder.selectContainer.setSelected(true);
                holder.playPauseImage.setImageBitmap(mResumeImage);

                if(isResumeLectureSelected)
                {
                    // The Handler is created on the binding thread, and after 500 ms it starts
                    // playback of this lecture unless the context is gone or the activity has
                    // reported closing.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mContext != null && !mIsActivityClosed)
                            {
                                playResumeLecture(lectureItem,position);
                                mIsActivityClosed = false;
                            }
                        }
                    }, 500);
                }
            }
        }
        catch (Exception e)
        {
            // The label passed identifies the failing step to the shared error handler.
            com.draratec.TGCviewer.accedoDev.utils.Error.handleException("onBindViewHolder", e,this);
        }
    }

    /**
     * Type 0 inflates the full lecture row, any other type the empty row layout; the new holder
     * also becomes currentViewHolder.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(mContext).
                inflate(viewType == 0 ? R.layout
                        .item_lectures_list : R.layout.item_null_list, parent, false);
        currentViewHolder = new ViewHolder(view,viewType);
        return currentViewHolder;
    }

    /**
     * Only mode 1 tells types apart: a lecture with a completed download gets 0 (full row), any
     * other lecture 1 (empty row). In every other mode each position is 0.
     */
    @Override
    public int getItemViewType(int position)
    {

        if(selectedList != 1)
        {
            return 0;
        }

        int itemType = 1;
        Lecture lectureItem = mLecturesList.get(position);
        String downloadId = FileUtils.getLectureName(lectureItem);
        Download download = DownloadManagerService.getInstance().getDownloadById(downloadId);

        if(download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL)
        {
            itemType = 0;
        }

        return itemType;
    }

    public Lecture getItem(int position)
    {
        return mLecturesList.get(position);
    }

    /**
     * One holder class serves both row types and listens to its own row clicks, checkbox changes
     * and seek bar drags, reading its lecture through getLayoutPosition.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            CompoundButton.OnCheckedChangeListener,SeekBar.OnSeekBarChangeListener
    {
        protected int itemType;
        protected View view;
        protected View rootView;
        protected LinearLayout selectContainer;
        protected TextView title;
        protected TextView lectureTitle;
        protected TextView description;
        protected RelativeLayout descriptionContainer;
        protected TextView totalTime;
        protected TextView elapsedTime;
        protected TextView lectureNumber;
        protected AppCompatCheckBox lectureChecked;
        protected RelativeLayout playPauseButton;
        protected ImageView playPauseImage;
        protected CircularProgress downloadButton;
        protected ProgressBar lectureProgressBar;
        protected LinearLayout lectureLayout;
        // Audio player
        protected LinearLayout audioLectureLayout;
        protected AppCompatSeekBar audioSeekBar;
        protected TextView audioTitleText;
        protected TextView audioElapsedTime;
        protected TextView audioTotalTime;
        protected RelativeLayout audioForwardButton;
        protected RelativeLayout audioBackwardButton;
        private   ImageView audioSignalImage;

        /**
         * For a non-zero type the constructor stops after storing the type, leaving every view
         * field null; onBindViewHolder and OnUpdateTimeEvent test itemType before touching them.
         */
        public ViewHolder(View view, int viewType)
        {
            super(view);
            this.itemType = viewType;
            if(itemType != 0)
            {
                return;
            }

            this.view = view;

            // player section
            rootView = view.findViewById(R.id.lecture_item_main_view);
            selectContainer = (LinearLayout)this.view.findViewById(R.id.item_select_container);
            title = (TextView)this.view.findViewById(R.id.title_text);
            lectureTitle = (TextView)this.view.findViewById(R.id.lecture_title_text);
            description = (TextView)this.view.findViewById(R.id.description_text);
            descriptionContainer = (RelativeLayout)this.view.findViewById(R.id.description_container);
            totalTime = (TextView)this.view.findViewById(R.id.total_time_text);
            elapsedTime = (TextView)this.view.findViewById(R.id.elapsed_time_text);
            lectureNumber = (TextView)this.view.findViewById(R.id.lecture_number_text);
            lectureChecked = (AppCompatCheckBox)this.view.findViewById(R.id.lecture_read_checkbox);
            playPauseButton = (RelativeLayout)this.view.findViewById(R.id.play_pause_button);
            playPauseImage = (ImageView) this.view.findViewById(R.id.play_pause_image);
            downloadButton = (CircularProgress)this.view.findViewById(R.id.download_button);
            lectureProgressBar = (ProgressBar)this.view.findViewById(R.id.lecture_progress);
            lectureLayout = (LinearLayout)this.view.findViewById(R.id.lecture_layout);

            // Separate audio player section
            audioLectureLayout = (LinearLayout)this.view.findViewById(R.id.audio_lecture_layout);
            audioSeekBar = (AppCompatSeekBar)this.view.findViewById(R.id.audio_lecture_seekbar);
            audioTitleText = (TextView)this.view.findViewById(R.id.audio_title_text);
            audioElapsedTime = (TextView)this.view.findViewById(R.id.audio_elapsed_time_text);
            audioTotalTime = (TextView)this.view.findViewById(R.id.audio_total_time_text);
            audioForwardButton = (RelativeLayout)this.view.findViewById(R.id.audio_forward_button);
            audioBackwardButton = (RelativeLayout)this.view.findViewById(R.id.audio_backward_button);
            audioSignalImage = (ImageView) this.view.findViewById(R.id.audiosignal_image);

            // The audio title scrolls as a marquee that repeats without limit; it only scrolls
            // while the view is selected, which binding, playAudio and OnUpdateTimeEvent set.
            audioTitleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            audioTitleText.setSingleLine(true);
            audioTitleText.setMarqueeRepeatLimit(-1);
            audioTitleText.setFocusableInTouchMode(true);
            // Row, play button, checkbox and skip buttons report to this holder, while the
            // download button reports to the single DownloadClickEventHandler shared by all
            // holders.
            view.setOnClickListener(this);
            audioSeekBar.setOnSeekBarChangeListener(this);
            playPauseButton.setOnClickListener(this);
            lectureChecked.setOnCheckedChangeListener(this);
            lectureChecked.setOnClickListener(this);
            audioForwardButton.setOnClickListener(this);
            audioBackwardButton.setOnClickListener(this);
            downloadButton.setDownloadPushEventListener(downloadClickHandler);
        }

        /**
         * Marks this holder as current, then dispatches by view id. The default branch sits first
         * but still only catches ids without a case, chiefly the row itself, which toggles the
         * description.
         */
        @Override
        public void onClick(View v)
        {
            currentViewHolder = this;
            int position = getLayoutPosition();
            Lecture lecture = getItem(position);

            switch (v.getId())
            {
                default:
                    // The lecture's flag is updated before animating so a later rebind shows the
                    // same state.
                    if (descriptionContainer.getVisibility() == View.GONE)
                    {
                        mLecturesList.get(position).setDescriptionVisible(true);
                        AnimationHelpers.expandView(descriptionContainer);
                    }
                    else
                    {
                        mLecturesList.get(position).setDescriptionVisible(false);
                        AnimationHelpers.collapseView(descriptionContainer);
                    }
                    break;

                case R.id.play_pause_button:

                    // Without a network, a lecture saved to the SD card can only play from its
                    // file, so a missing file ends the tap with a message instead of starting
                    // playback.
                    boolean isNetworkAvailable = NetworkStateUtil.isNetworkOnline(mContext);
                    String downloadId = FileUtils.getLectureName(lecture);
                    Download download = DownloadManagerService.getInstance().getDownloadById(downloadId);

                    if(!isNetworkAvailable  && download != null && download.getSaveInSDCard())
                    {
                        String fileUri = download.getFileUri();

                        File storedFile = new File(fileUri);

                        if (!storedFile.exists())
                        {
                            String message = mContext.getString(R.string
                                    .video_audio_no_video_stored_sd_card);

                            Tools.showCustomToast(mContext, message);
                            return;
                        }
                    }

                    if (mIsAudioCourse)
                    {
                        // Rows rebind to the non-playing look before playback opens; the playing
                        // look returns only when the activity reports it through
                        // setIsAudioPlaying.
                        mIsAudioPlaying = false;
                        notifyDataSetChanged();
                        playAudio(lecture, position);
                    }
                    else
                    {
                        playVideo(position);
                    }
                    break;

                case R.id.lecture_read_checkbox:
                    // The checkbox has already toggled before click listeners run, so isChecked
                    // holds the new state. Only analytics are sent here; saving the mark happens
                    // in onCheckedChanged.
                    AppCompatCheckBox checkBox = (AppCompatCheckBox)v;
                    if (checkBox.isChecked())
                    {
                        OmnitureTracking.getInstance().trackLectureCompleteEvent(OmnitureEvents
                                .LECTURE_COMPLETE_CHECKED_EVENT, null, lecture);
                    }
                    else
                    {
                        OmnitureTracking.getInstance().trackLectureCompleteEvent(OmnitureEvents
                                .LECTURE_COMPLETE_UNCHECKED_EVENT, null,	lecture);
                    }
                    break;
                case R.id.audio_forward_button:
                    // Skips ten units ahead but no closer than three before the end. For example
                    // with duration 600 and progress 595, 605 is capped to 597.
                    int audioProgressForward = lecture.getProgress() + 10;
                    if(audioProgressForward >= lecture.getDuration() - 3)
                    {
                        audioProgressForward = lecture.getDuration() - 3;
                    }
                    // A stop event is sent before the skip event, then the activity is asked to
                    // seek.
                    OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, lecture);
                    OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_SKIP_FORWARD, lecture);
                    mAudioListener.AudioSeekUIEvent(audioProgressForward);
                    break;

                case R.id.audio_backward_button:
                    // Skips ten units back, floored at zero: progress 4 gives -6, which becomes 0.
                    int audioProgressBackward = lecture.getProgress() - 10;
                    if(audioProgressBackward < 0)
                    {
                        audioProgressBackward = 0;
                    }
                    OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, lecture);
                    OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_SKIP_BACK, lecture);
                    mAudioListener.AudioSeekUIEvent(audioProgressBackward);
                    break;
            }
        }

        /**
         * Fires both on user toggles and on setChecked during binding; comparing with the stored
         * mark means only real changes are saved through the data fragment.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isLectureRead)
        {
            int position = getLayoutPosition();

            if (isLectureRead != mLecturesList.get(position).getIsMarked())
            {
                mLecturesList.get(position).setIsMarked(isLectureRead);

                ((CourseActivity)mContext).getDataFragment().updateLecture(mLecturesList.get(position), false);
            }
        }

        /**
         * Only drags update the elapsed text, written into the holder that started the drag;
         * programmatic progress changes from OnUpdateTimeEvent are ignored because the drag flag
         * is false then.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if(mIsSeekBarMoving && currentViewHolder != null)
            {
                currentViewHolder.audioElapsedTime.setText(StringUtil.timerDurationSetter(progress));
                currentViewHolder.audioElapsedTime.invalidate();
            }
        }

        /**
         * The lecture at mSelectedLectureIndex is reported, so the index must be valid whenever a
         * seek bar can be dragged.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            mIsSeekBarMoving = true;
            currentViewHolder = this;
            OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, mLecturesList.get(mSelectedLectureIndex));
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // The flag is cleared first so time updates resume; the drop position is compared with
            // the lecture's stored progress to choose the skip direction before the activity
            // seeks.
            mIsSeekBarMoving = false;
            int progress = seekBar.getProgress();
            // a drag back from where the lecture plays is a skip back
            OmnitureTracking.getInstance().trackMediaEvent(progress < mLecturesList.get(mSelectedLectureIndex).getProgress()
                    ? OmnitureEvents.MediaEvent.MEDIA_EVENT_SKIP_BACK : OmnitureEvents.MediaEvent.MEDIA_EVENT_SKIP_FORWARD, mLecturesList.get(mSelectedLectureIndex));
            mAudioListener.AudioSeekUIEvent(progress);
        }
    }

    public void setIsResumeLectureSelected(boolean isResumeLectureSelected)
    {
        this.isResumeLectureSelected = isResumeLectureSelected;
    }

    /**
     * Only lectures with a completed download change selection, and the counter is rebuilt from
     * them. For example with five lectures of which three are downloaded, selectAll(true) leaves
     * the counter at 3 and selectAll(false) at 0.
     */
    public void selectAll(boolean isSelected)
    {
        selectedCounter = 0;
        for (Lecture lecture : mLecturesList)
        {
            String downloadId = FileUtils.getLectureName(lecture);
            Download download = DownloadManagerService.getInstance().getDownloadById(downloadId);

            if(download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL)
            {
                lecture.setIsSelected(isSelected);
                selectedCounter += lecture.isSelected() ? 1 : 0;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * The caller's list object itself is kept, not copied. The selected index is left as it is, so
     * it must still fit the new list.
     */
    public void updateItems(List<Lecture> lecturesList)
    {
        mLecturesList = lecturesList;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list backing the rows.
     */
    public List<Lecture> getLectures()
    {
        return mLecturesList;
    }

    /**
     * Changing the mode rebinds every row, and in mode 1 also changes view types.
     */
    public void setSelectedList(int selectedList)
    {
        this.selectedList = selectedList;
        notifyDataSetChanged();
    }

    /**
     * Runs the same SD card check as the play button: offline with a download saved to the SD card
     * plays only if the file exists, otherwise a message is shown. Every other case plays
     * directly, audio or video by course type.
     */
    private void playResumeLecture(Lecture lecture, int position)
    {
        boolean isNetworkActive = NetworkStateUtil.isNetworkOnline(mContext);
        String downloadId = FileUtils.getLectureName(lecture);
        Download download = DownloadManagerService.getInstance().getDownloadById(downloadId);

        if(!isNetworkActive  && download != null && download.getSaveInSDCard())
        {
            String fileUri = download.getFileUri();

            File file = new File(fileUri);

            if (!file.exists())
            {
                String message = mContext.getString(R.string
                        .video_audio_no_video_stored_sd_card);

                Tools.showCustomToast(mContext, message);
            }
            else
            {
                if(mIsAudioCourse)
                {
                    playAudio(lecture, position);
                }
                else
                {
                    playVideo(position);
                }
            }
        }
        else
        {
            if(mIsAudioCourse)
            {
                playAudio(lecture, position);
            }
            else
            {
                playVideo(position);
            }
        }
    }

    /**
     * Needs currentViewHolder to be set, since the marquee title of that holder is selected and
     * focused first. "number" carries the list position and "lectnumber" the lecture's own number;
     * the course goes in as JSON and the flag marks audio-only playback.
     */
    public void playAudio(Lecture lecture, int position)
    {
        currentViewHolder.audioTitleText.setSelected(true);
        currentViewHolder.audioTitleText.requestFocus();

        URL audioStreamingURL = null;

        audioStreamingURL = getLectureUrl(lecture);

        Bundle bundle = new Bundle();
        Gson gson = new Gson();
        bundle.putString("title", lecture.getTitle());
        bundle.putString("image", lecture.getImageURL());
        bundle.putInt("number", position);
        bundle.putInt("lectnumber", lecture.getNumber());
        bundle.putInt("progress", lecture.getProgress());
        bundle.putInt("duration", lecture.getDuration());
        bundle.putSerializable("avurl", audioStreamingURL);
        bundle.putBoolean("isAudioOnly", true);
        // The player fragment receives the whole course serialized with Gson.
        bundle.putString("courseJson", gson.toJson(course));

        ((CourseActivity) mContext).switchFragment(AVPlayerFragment.newInstance(bundle), "none");
    }


    /**
     * Reads the lecture from the activity's current course by position, not from mLecturesList, so
     * both lists must share order. Unlike playAudio it sets no audio-only flag, applies a fade
     * transition and rebinds the rows.
     */
    public void playVideo(final int position)
    {
        Course currentCourse = ((CourseActivity)mContext).getCurrentCourse();
        Lecture lecture = currentCourse.getLectures().get(position);
        URL videoStreamingUrl = getLectureUrl(lecture);

        Bundle bundle = new Bundle();
        Gson gson = new Gson();
        bundle.putString("title", lecture.getTitle());
        bundle.putString("image", lecture.getImageURL());
        bundle.putInt("number", position);
        bundle.putInt("lectnumber", lecture.getNumber());
        bundle.putInt("progress", lecture.getProgress());
        bundle.putInt("duration", lecture.getDuration());

        bundle.putSerializable("avurl", videoStreamingUrl);
        bundle.putString("courseJson", gson.toJson(currentCourse));
        ((CourseActivity) mContext).switchFragment(AVPlayerFragment.newInstance(bundle), "none");
        ((BaseActivity)mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        notifyDataSetChanged();
    }

    private URL getLectureUrl(Lecture lecture)
    {
        URL avUrl = null;

        try
        {
            String httpsPath = lecture.getStreamingURL().replace("http://", "https://");
            httpsPath += "?manifest=m3u";
            avUrl = new URL(httpsPath);

            String lectureId = FileUtils.getLectureName(lecture);
            Download download = DownloadManagerService.getInstance().getDownloadById(lectureId);

            if(download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL)
            {
                URL offlineUrl = FileUtils.createOfflinePlayerFile(mContext, download, lecture.getDuration());

                if(offlineUrl == null && download.getSaveInSDCard())
                {
                    // the offline file is missing from the SD card, keep the streaming URL
                    final String noSdText = mContext.getString(R.string
                            .video_audio_no_video_stored_sd_card);

                    // The message about the missing SD card file is shown one second later through
                    // a Handler on the calling thread.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Tools.showCustomToast(mContext, noSdText);
                        }
                    },1000);
                }
                else
                {
                    avUrl = offlineUrl;
                }
            }
        }
        catch (Exception e)
        {
            com.draratec.TGCviewer.accedoDev.utils.Error.handleException("playLecture", e,this);
        }

        return avUrl;
    }

    public void setIsActivityClosed(boolean isActivityClosed)
    {
        mIsActivityClosed = isActivityClosed;
    }

    public int getSelectedLectureIndex()
    {
        return mSelectedLectureIndex;
    }

    public void setIsAudioPlaying(boolean isPlaying)
    {
        mIsAudioPlaying = isPlaying;
    }

    public boolean isAudioPlaying()
    {
        return mIsAudioPlaying;
    }

    public void setCurrentLectureIndex(int currentLectureIndex)
    {
        mSelectedLectureIndex = currentLectureIndex;
    }

    /**
     * Skips while the user drags. The holder at the selected position is null when that row is off
     * screen, and an empty-layout row has no audio views, so both cases are left alone.
     */
    public void OnUpdateTimeEvent()
    {
        if(mIsSeekBarMoving)
        {
            return;
        }

        ViewHolder currentViewHolder = (ViewHolder)mRecyclerView.findViewHolderForAdapterPosition(mSelectedLectureIndex);

        if(currentViewHolder != null && currentViewHolder.itemType == 0)
        {
            Lecture lecture = mLecturesList.get(mSelectedLectureIndex);
            currentViewHolder.audioElapsedTime.setText(StringUtil.timerDurationSetter(lecture.getProgress()));
            currentViewHolder.audioSeekBar.setProgress(lecture.getProgress());
            currentViewHolder.audioTitleText.setSelected(true);
            currentViewHolder.audioTitleText.requestFocus();
            currentViewHolder.audioTitleText.invalidate();
        }
    }

    /**
     * Returns false at once when the selection is already the last lecture or the list is empty
     * (index -1 against size - 1 of -1). On success it moves the selection and asks the activity
     * to play the found lecture. For example with index 2, lecture 3 marked and lecture 4 unmarked
     * while online, lecture 4 starts.
     */
    public boolean startNextLecture()
    {
        if(mSelectedLectureIndex >= mLecturesList.size() - 1)
        {
            return false;
        }

        boolean isNetworkAvailable =  NetworkStateUtil.isNetworkOnline(mContext);

        // The scan starts after the current lecture. Marked lectures are skipped; without a
        // network only lectures with a completed download qualify.
        for(int i = mSelectedLectureIndex + 1; i < mLecturesList.size(); i++)
        {
            Lecture lecture = mLecturesList.get(i);

            if(lecture.getIsMarked())
            {
                continue;
            }

            if(isNetworkAvailable)
            {
                mSelectedLectureIndex = i;
                mAudioListener.AudioPlayStopUIEvent(lecture, i);
                return true;
            }
            else
            {
                String downloadId = FileUtils.getLectureName(lecture);
                Download download = DownloadManagerService.getInstance().getDownloadById(downloadId);
                if(download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL)
                {
                    mSelectedLectureIndex = i;
                    mAudioListener.AudioPlayStopUIEvent(lecture,i);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same forward scan as startNextLecture without changing any state; -1 means nothing playable
     * follows.
     */
    public int getNextLecturePlayableIndex()
    {
        if(mSelectedLectureIndex >= mLecturesList.size() - 1)
        {
            return -1;
        }

        boolean isNetworkAvailable =  NetworkStateUtil.isNetworkOnline(mContext);

        for(int i = mSelectedLectureIndex + 1; i < mLecturesList.size(); i++)
        {
            Lecture lecture = mLecturesList.get(i);


            if(lecture.getIsMarked())
            {
                continue;
            }

            if(isNetworkAvailable)
            {
                return i;
            }
            else
            {
                String downloadId = FileUtils.getLectureName(lecture);
                Download download = DownloadManagerService.getInstance().getDownloadById(downloadId);
                if(download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL)
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Scans backward from the lecture before the selection with the same skip rules; -1 when
     * nothing is selected, the first lecture is selected, or nothing earlier qualifies.
     */
    public int getPrevLecturePlayableIndex()
    {
        if(mSelectedLectureIndex <= 0)
        {
            return -1;
        }

        boolean isNetworkAvailable =  NetworkStateUtil.isNetworkOnline(mContext);

        for(int i = mSelectedLectureIndex - 1; i >= 0; i--)
        {
            Lecture lecture = mLecturesList.get(i);

            if(lecture.getIsMarked())
            {
                continue;
            }

            if(isNetworkAvailable)
            {
                return i;
            }
            else
            {
                String downloadId = FileUtils.getLectureName(lecture);
                Download download = DownloadManagerService.getInstance().getDownloadById(downloadId);
                if(download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL)
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Decides whether a lecture fits in free space and shows an error dialog when it does not. The
     * SD card is used when enabled and it reports a size; otherwise internal storage, with the
     * matching message.
     */
    private boolean checkAvailableLectureMemory(Lecture lecture)
    {
        // Multiplies the lecture size by 1024 to put it in the same unit as the free space figure
        // it is compared with.
        Long storageSpaceNeeded = (long)(lecture.getSize() * 1024.0);
        Boolean useSDCardStorage = DraraTecApplication.getInstance().getAppStateInfo().getUseSDCardStorage();
        Long lectureMediaSizeCheck = null;
        String messageNoSpace = null;

        if(useSDCardStorage)
        {
            lectureMediaSizeCheck = StorageUtils.getAvailableSDMemorySize();
            messageNoSpace = mContext.getString(R.string.em_no_sd_space);
        }

        if (lectureMediaSizeCheck == null)
        {
            lectureMediaSizeCheck = StorageUtils.getAvailableInternalMemorySize();
            messageNoSpace = mContext.getString(R.string.em_no_internal_space);
        }

        //make sure we keep some space (120 MB minimum)
        lectureMediaSizeCheck -= (1024 * 120);

        // Bytes already downloaded by current downloads are converted with a division by 1024 and
        // subtracted too. Example: free 2,000,000 minus the 122,880 reserve leaves 1,877,120; a
        // 512,000,000-byte download removes 500,000, leaving 1,377,120; a lecture of size 1,500
        // needs 1,536,000, so the dialog shows and false is returned.
        List<Download> downloads = DownloadManagerService.getInstance().getManagerCurrentDownloads();

        for(Download download : downloads)
        {
            long alreadyDownloadedSize = download.getDownloadedBytes() / 1024;
            lectureMediaSizeCheck -= alreadyDownloadedSize;
        }

        if (storageSpaceNeeded > lectureMediaSizeCheck)
        {
            SimpleErrorDialogInfo dialogInfo = new SimpleErrorDialogInfo();
            dialogInfo.setMessage(messageNoSpace);
            ((BaseActivity) mContext).showErrorDialog(dialogInfo);
            // not enough space on the storage.
            return false;
        }

        return true;
    }

    public int getSelectedCounter()
    {
        return selectedCounter;
    }

    /**
     * Zeroes the count without touching each lecture's selected flag.
     */
    public void resetSelectedCounter()
    {
        selectedCounter = 0;
    }

    /**
     * Returns the number of selected lectures that have a Download record in slot 0 and their
     * downloaded bytes in slot 1. For example two selected lectures, one with 3,000 downloaded
     * bytes and one without a record, give {1, 3000}.
     */
    public long[] getSelectedInfo()
    {
        long[] result = new long[2];
        result[0] = 0;
        result[1] = 0;
        for (Lecture lecture : mLecturesList)
        {
            if (lecture.isSelected())
            {
                String downloadId = FileUtils.getLectureName(lecture);
                Download download = DownloadManagerService.getInstance().getDownloadById(downloadId);

                if(download != null)
                {
                    result[1] += download.getDownloadedBytes();
                    result[0]++;
                }
            }
        }

        return result;
    }


    // events handler

    private class DownloadClickEventHandler implements IDownloadButtonPushEvent
    {

        /**
         * Acts only when the lecture has a Download record and the service reports the pause
         * succeeded; the rows and the activity's download indicator are then refreshed.
         */
        @Override
        public void pauseDownloadEvent(int position)
        {
            try
            {
                CourseActivity courseActivity = (CourseActivity)mContext;
                Lecture lecture = mLecturesList.get(position);
                String downloadId = FileUtils.getLectureName(lecture);
                Download download = DownloadManagerService.getInstance().getDownloadById(downloadId);

                if(download != null)
                {
                    if(DownloadManagerService.getInstance().pauseDownload(download))
                    {
                        // item has been paused
                        notifyDataSetChanged();
                        courseActivity.updateDownloadCloud();
                    }
                }
            }
            catch(Exception ex)
            {
                com.draratec.TGCviewer.accedoDev.utils.Error.handleException("pauseDownloadEvent",ex,this);
            }
        }

        /**
         * Mirrors the pause handler, refreshing only when the service reports the resume
         * succeeded.
         */
        @Override
        public void resumeDownloadEvent(int position)
        {
            try
            {
                CourseActivity courseActivity = (CourseActivity)mContext;
                Lecture lecture = mLecturesList.get(position);
                String downloadId = FileUtils.getLectureName(lecture);
                Download download = DownloadManagerService.getInstance().getDownloadById(downloadId);

                if(download != null)
                {
                    if(DownloadManagerService.getInstance().resumeDownload(download))
                    {
                        // item has been resumed
                        notifyDataSetChanged();
                        courseActivity.updateDownloadCloud();
                    }
                }
            }
            catch(Exception ex)
            {
                com.draratec.TGCviewer.accedoDev.utils.Error.handleException("pauseDownloadEvent",ex,this);
            }
        }

        /**
         * Stops early when space is short, the memory check having already shown its dialog.
         */
        @Override
        public void downloadStartEvent(int position)
        {
            try
            {
                final CourseActivity courseActivity = (CourseActivity)mContext;
                final Lecture lecture = mLecturesList.get(position);

                if(!checkAvailableLectureMemory(lecture))
                {
                    return;
                }

                // On mobile data the user sees a short toast when mobile downloads are allowed, or
                // a dialog when downloads are limited to Wi-Fi; either way the request still goes
                // to the service below.
                if(NetworkStateUtil.isConnectedMobile(mContext))
                {
                    String message = null;

                    if (!DownloadManagerService.useWifiOnly())
                    {
                        // display message on the screen over 3G/4G connection.
                        message = mContext.getString(R.string.lecture_network_download);

                    }
                    else
                    {
                        message = mContext.getString(R.string.lecture_network_wifi);
                    }

                    if (!DownloadManagerService.useWifiOnly())
                    {
                        Tools.showCustomToast(mContext, message);
                    }
                    else
                    {
                        // dialog to inform that mobile connection will not be used
                        // for downloads
                        Tools.showCustomDialog(mContext, message);
                    }
                }

                String courseTitle = courseActivity.getCurrentCourse().getTitle();

                // A non-null result from the service means the download was queued, so rows rebind
                // to show progress.
                if(DownloadManagerService.getInstance().downloadMedia(lecture, courseTitle) != null)
                {
                    // item has been started to being downloaded
                    notifyDataSetChanged();
                    courseActivity.updateDownloadCloud();
                }
            }
            catch(Exception ex)
            {
                com.draratec.TGCviewer.accedoDev.utils.Error.handleException("downloadStartEvent",ex,this);
            }
        }

        /**
         * Toggling applies only in a selection mode; toggleSelected returns the new state, moving
         * the counter up or down by one.
         */
        @Override
        public void localModeClickEvent(int position)
        {
            // selection is only toggled outside the default list mode
            if(selectedList == 0)
            {
                return;
            }

            Lecture lecture = mLecturesList.get(position);
            selectedCounter += lecture.toggleSelected() ? 1 : -1;
            notifyDataSetChanged();

            // The lectures screen is expected at page index 1 of the activity's pager, and its
            // remove buttons are refreshed to match the new count.
            LecturesFragment fragment = (LecturesFragment)((CourseActivity)mContext).getSectionsPagerAdapter().getItem(1);

            if(fragment != null)
            {
                fragment.updateRemoveButtons();
            }
        }
    }
}
