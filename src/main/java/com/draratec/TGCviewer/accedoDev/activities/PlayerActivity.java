/*
 * Plays one course's lectures full screen through one of two controllers, picked by
 * Tools.useMediaPlayer(): a VideoMediaPlayerController drawing into a TextureView, or a
 * VideoMPXPlayerController drawing into a view group. The course travels as JSON in the launch
 * intent built by newInstance, or in the saved state. On a fresh start, onCreate trims the course
 * with removeMarkedLectures, which also moves mCurrentLectureIndex into the trimmed list.
 * Controllers are created lazily in onResume, get pause and resume forwarded, and are destroyed in
 * onDestroy; they read the course, index and views back through the public getters. On back, the
 * lecture number and progress become the activity result when a player has started.
 */
package com.draratec.TGCviewer.accedoDev.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteButton;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.novoda.downloadmanager.lib.DownloadManager;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.chromecast.CastManagerHandler;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.fragments.service.CoursePresenterFragment;
import com.draratec.TGCviewer.accedoDev.players.VideoMPXPlayerController;
import com.draratec.TGCviewer.accedoDev.players.VideoMediaPlayerController;
import com.draratec.TGCviewer.accedoDev.utils.Tools;
import com.draratec.TGCviewer.accedoDev.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.utils.FileUtils;
import draratec.com.framework.utils.StringUtil;

/**
 * Player activity
 */
public class PlayerActivity extends BaseActivity
{

	/**
	 * Key for both the launch extra and the saved-state entry, so onCreate reads the index the
	 * same way on either path.
	 */
	public static final String LECTURE_INDEX = "currentLecture";
	public static final String COURSE_JSON = "courseJson";

	/**
	 * The value stored under this key is the lecture's number from getNumber, not its position in
	 * the list.
	 */
	public static final String CURRENT_INDEX_KEY = "current_index_key";
	public static final String CURRENT_PROGRESS_KEY = "current_progress_key";
	public static final String RESULT_KEY = "result_key";
	public static final int ACTIVITY_CODE = 1;

	private Course mCurrentCourse;
	/**
	 * Position within the trimmed lecture list, not the lecture number; removeMarkedLectures
	 * rewrites it.
	 */
	private int mCurrentLectureIndex;
	/**
	 * Set when onPause paused the media player controller, so onResume knows to call initPlayer
	 * again.
	 */
	private boolean mIsInMediaPause;
	/**
	 * True only just after the media player controller is created; it makes
	 * isActiveNetworkConnection skip one callback, and onResume clears it after one second.
	 */
	private boolean mIsFirstInit;

	private VideoMPXPlayerController mPlayerMpxInstance;
	private VideoMediaPlayerController mMediaPlayerInstance;

	private RelativeLayout mPlayerControls;
	private View mPlayerContainer;
	private RelativeLayout mRetryContainer;
	private ViewGroup mCastLayout;
	private TextView mCastInfo;
	private RelativeLayout mLoadingBar;
	private RelativeLayout mPlayerControlsContainer;
	private CoursePresenterFragment mDataFragment;
	private RelativeLayout mBlockMediaButton;
	private MediaRouteButton mMediaRouteButton;
	private RelativeLayout mBlockMediaContainer;
	private TextView mCastCourseTitle;
	private TextView mCastingTo;
	private SimpleDraweeView mLectureImage;


	/**
	 * Creates and configures media player activity intent
	 *
	 * @param context, The context
	 * @return Intent, The intent
	 */
	public static Intent newInstance(Context context,
									Course course,
									int lecturePosition)
	{

		// Serializes the course to a JSON string extra; onCreate turns it back with
		// Course.jsonToItem.
		Gson gson = new Gson();
		final Intent intent = new Intent(context, PlayerActivity.class);
		intent.putExtra(COURSE_JSON, gson.toJson(course));
		intent.putExtra(LECTURE_INDEX, lecturePosition);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before content is set, so these calls come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
									WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		int uiOptions = UIUtil.getImmersiveFlags();

		getWindow().getDecorView().setSystemUiVisibility(uiOptions);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		if (savedInstanceState != null)
		{
			// The saved course was already trimmed and the saved index already points into it, so
			// this path does not call removeMarkedLectures.
			mCurrentCourse = Course.jsonToItem(savedInstanceState.getString(COURSE_JSON));
			mCurrentLectureIndex = savedInstanceState.getInt(LECTURE_INDEX);

		}
		else
		{
			mCurrentCourse = Course.jsonToItem(getIntent().getStringExtra(COURSE_JSON));
			mCurrentLectureIndex = getIntent().getIntExtra(LECTURE_INDEX, 0);
			// The call overwrites mCurrentLectureIndex with the current lecture's new position.
			// Example: lectures [A marked, B, C marked, D] with index 2 give [B, C, D] and index
			// 1, because C is kept as the current lecture.
			mCurrentCourse.setLectures(removeMarkedLectures(mCurrentCourse.getLectures(),
									mCurrentLectureIndex, true));
		}

		mRetryContainer = (RelativeLayout) findViewById(R.id.retry_container);

		// The view picked here fixes which getter is valid: getPlayerContainerTexture casts to
		// TextureView and getPlayerContainerViewGroup casts to ViewGroup.
		if (Tools.useMediaPlayer())
		{
			mPlayerContainer = findViewById(R.id.player_container_texture);
		}
		else
		{
			mPlayerContainer = this.findViewById(R.id.player_container);
		}

		mCastingTo = (TextView) findViewById(R.id.player_casting_to_text_view);

		mPlayerContainer.setVisibility(View.VISIBLE);

		mLoadingBar = (RelativeLayout) findViewById(R.id.progress_bar);

		mCastLayout = (ViewGroup) findViewById(R.id.cast_container);
		mLectureImage = (SimpleDraweeView) findViewById(R.id.lecture_image);

		mPlayerControls = (RelativeLayout) findViewById(R.id.player_controls);
		mCastInfo = (TextView) findViewById(R.id.player_casting_info);
		mPlayerControlsContainer = (RelativeLayout) findViewById(R.id.player_controls_container);

		FragmentManager fm = getSupportFragmentManager();
		mDataFragment = (CoursePresenterFragment) fm.findFragmentByTag(CoursePresenterFragment.class.getName());
		mBlockMediaButton = (RelativeLayout) findViewById(R.id.media_route_blocker);
		mMediaRouteButton = (MediaRouteButton) findViewById(R.id.media_route_button);
		mBlockMediaContainer = (RelativeLayout) findViewById(R.id.media_route_blocker_container);
		mCastCourseTitle = (TextView) findViewById(R.id.cast_course_title);
		mIsInMediaPause = false;

		// Html.fromHtml with a mode flag exists only from API 24 (N); older devices use the
		// single-argument form.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			mCastCourseTitle.setText(Html.fromHtml(mCurrentCourse.getTitle()));
		}
		else
		{
			mCastCourseTitle.setText(Html.fromHtml(mCurrentCourse.getTitle(), Html.FROM_HTML_MODE_LEGACY));
		}


		if (!StringUtil.stringIsNullOrEmpty(mCurrentCourse.getImageURL()))
		{
			mLectureImage.setImageURI(mCurrentCourse.getImageURL());
		}

		// reuse the data fragment if it already exists
		if (mDataFragment == null)
		{
			// Added without a container under the class-name tag, which is the tag the lookup in
			// onCreate searches for after recreation.
			mDataFragment = CoursePresenterFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(mDataFragment,
											CoursePresenterFragment.class.getName()).commit();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Reapplies the immersive flags each time the window regains focus, since the system can
		// drop them while focus is elsewhere.
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(UIUtil.getImmersiveFlags());
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		// Both result branches are identical except for which controller reported a start; the
		// progress source is chosen by Tools.useMediaPlayer(), not by that test. setResult must
		// run before super.onBackPressed finishes the activity. When no player started, no result
		// is set and the caller gets the default cancelled result.
		if (mMediaPlayerInstance != null && mMediaPlayerInstance.isPlayerStart())
		{
			Intent i = new Intent();
			i.putExtra(CURRENT_INDEX_KEY, (int) mCurrentCourse.getLectures().get(mCurrentLectureIndex).getNumber());
			i.putExtra(CURRENT_PROGRESS_KEY,
				!Tools.useMediaPlayer() ?
					mPlayerMpxInstance.getCurrentProgress() :
					mMediaPlayerInstance.getCurrentProgress());
			setResult(Activity.RESULT_OK, i);
			super.onBackPressed();
			closeActivity();
		}
		else if (mPlayerMpxInstance != null && mPlayerMpxInstance.isPlayerStart())
		{
			Intent i = new Intent();
			i.putExtra(CURRENT_INDEX_KEY, (int) mCurrentCourse.getLectures().get(mCurrentLectureIndex).getNumber());
			i.putExtra(CURRENT_PROGRESS_KEY,
				!Tools.useMediaPlayer() ?
					mPlayerMpxInstance.getCurrentProgress() :
					mMediaPlayerInstance.getCurrentProgress());
			setResult(Activity.RESULT_OK, i);
			super.onBackPressed();
			closeActivity();
		}
		else
		{
			super.onBackPressed();
			closeActivity();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		// The MPX player lifecycle is resumed before super.onResume, and only when no cast session
		// is connected, so the local player stays paused while casting.
		CastManagerHandler castManagerHandler = CastManagerHandler.getInstance();

		if (!Tools.useMediaPlayer() && mPlayerMpxInstance != null && !castManagerHandler.isConnected())
		{
			mPlayerMpxInstance.getPlayer().getLifecycle().onResume();
		}

		super.onResume();

		// Restarts the media player only after a pause this activity recorded, and only once the
		// TextureView surface is available.
		if (Tools.useMediaPlayer() && mMediaPlayerInstance != null && mIsInMediaPause &&
				((TextureView) mPlayerContainer).isAvailable())
		{
			mMediaPlayerInstance.initPlayer();
		}

		mIsInMediaPause = false;

		// On the first resume the MPX controller also registers its cast listener and the route
		// buttons, then starts playing right away. The media player controller is only
		// constructed, and mIsFirstInit is set for it.
		if (!Tools.useMediaPlayer() && mPlayerMpxInstance == null)
		{
			mIsFirstInit = false;
			mPlayerMpxInstance = new VideoMPXPlayerController(PlayerActivity.this);
			castManagerHandler.setMediaCastEventListener(mPlayerMpxInstance.getRemoteCastEventListener());
			castManagerHandler.addMediaCastButton(mMediaRouteButton, mBlockMediaButton, mBlockMediaContainer);
			mPlayerMpxInstance.play();
		}
		else if (Tools.useMediaPlayer() && mMediaPlayerInstance == null)
		{
			mIsFirstInit = true;
			mMediaPlayerInstance = new VideoMediaPlayerController(PlayerActivity.this);
		}

		// Runs on every resume. After 1000 ms on the main thread it ends the first-init window and
		// runs the volume check.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mIsFirstInit = false;
				Tools.checkVolumeSettings(PlayerActivity.this, true);
			}
		}, 1000);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (mMediaPlayerInstance != null &&
			mMediaPlayerInstance.getPlayer() != null)
		{
			// Resizes the texture view for the new configuration, passing zero sizes; this is
			// skipped until the controller has a player.
			mMediaPlayerInstance.resizeTextureView(newConfig, 0, 0);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		if (!Tools.useMediaPlayer())
		{
			if (mPlayerMpxInstance != null)
			{
				mPlayerMpxInstance.getPlayer().getLifecycle().onPause();
			}
		}

		if (Tools.useMediaPlayer())
		{
			if (mMediaPlayerInstance != null)
			{
				// Pausing here and setting the flag pairs with the initPlayer call in onResume.
				mMediaPlayerInstance.pauseState();
				mIsInMediaPause = true;
			}
		}

		super.onPause();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mPlayerMpxInstance != null)
		{
			// Each controller that was created is destroyed, then stop is called on the shared
			// CastManagerHandler singleton.
			mPlayerMpxInstance.destroy();
		}

		if (mMediaPlayerInstance != null)
		{
			mMediaPlayerInstance.destroy();
		}

		CastManagerHandler castManagerHandler = CastManagerHandler.getInstance();
		castManagerHandler.stop();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Saves the already trimmed course and index, which is what the restore branch of onCreate
		// expects.
		savedInstanceState.putString(COURSE_JSON, new Gson().toJson(mCurrentCourse));
		savedInstanceState.putInt(LECTURE_INDEX, mCurrentLectureIndex);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void isActiveNetworkConnection(boolean isInternetAccess)
	{
		// Passes connectivity to the active controller's blockNextBackButton, except for one call
		// during the first-init window. The flag is cleared below, so at most one callback is
		// skipped.
		if (!Tools.useMediaPlayer() && mPlayerMpxInstance != null && !mIsFirstInit)
		{
			mPlayerMpxInstance.blockNextBackButton(isInternetAccess);
		}

		if (Tools.useMediaPlayer() && mMediaPlayerInstance != null && !mIsFirstInit)
		{
			mMediaPlayerInstance.blockNextBackButton(isInternetAccess);
		}

		mIsFirstInit = false;
		CastManagerHandler.getInstance().disableEnableCastButton(isInternetAccess);
	}

	/**
	 * Keeps unmarked lectures in order, plus the lecture at currentLecture even if it is marked
	 * when save is true. As a side effect it sets mCurrentLectureIndex to that lecture's new
	 * position. If save is false or currentLecture is out of range, the index is left as it was.
	 */
	public List<Lecture> removeMarkedLectures(List<Lecture> lectures, int currentLecture, boolean save)
	{

		List<Lecture> offline = new ArrayList<>();

		for (int i = 0; i < lectures.size(); i++)
		{
			if (currentLecture == i && save)
			{
				Lecture lecture = lectures.get(i);
				offline.add(lecture);
				mCurrentLectureIndex = offline.size() - 1;

			} else
				{
					if (!lectures.get(i).getIsMarked())
					{
						offline.add(lectures.get(i));
					}
				}
		}

		return offline;
	}

	public void closeActivity()
	{
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Uses the same filter as removeMarkedLectures, but a lecture is returned only if its
	 * download, looked up by FileUtils.getLectureName, has succeeded. Every candidate gets
	 * setOnlineIndex with its position in the full list, since n always equals i. Example: [A, B
	 * marked, C] with current 1 and save true, where only A and C are downloaded, returns [A, C],
	 * and B still gets online index 1.
	 */
	public List<Lecture> getOfflineLectures(List<Lecture> lectures, int currentLecture, boolean save)
	{
		List<Lecture> offline = new ArrayList<>();
		int n = 0;

		for (int i = 0; i < lectures.size(); i++)
		{
			Lecture lecture = lectures.get(i);

			if (!lecture.getIsMarked() || ((save && (i == currentLecture))))
			{
				String id = FileUtils.getLectureName(lecture);
				Download download = DownloadManagerService.getInstance().getDownloadById(id);
				lecture.setOnlineIndex(n);

				if (download != null && download.getStatus().intValue() == DownloadManager.STATUS_SUCCESSFUL)
				{
					offline.add(lectures.get(i));
				}
			}
			++n;
		}

		return offline;
	}


	public Course getCurrentCourse()
	{
		return mCurrentCourse;
	}

	public int getCurrentLectureIndex()
	{
		return mCurrentLectureIndex;
	}

	public void setCurrentLectureIndex(int currentLectureIndex)
	{
		mCurrentLectureIndex = currentLectureIndex;
	}

	public RelativeLayout getPlayerControls()
	{
		return mPlayerControls;
	}

	public ViewGroup getPlayerContainerViewGroup()
	{
		return (ViewGroup) mPlayerContainer;
	}

	public TextureView getPlayerContainerTexture()
	{
		return (TextureView) mPlayerContainer;
	}

	public RelativeLayout getLoadingBar()
	{
		return mLoadingBar;
	}

	public RelativeLayout getPlayerControlsContainer()
	{
		return mPlayerControlsContainer;
	}

	public RelativeLayout getRetryContainer() { return  mRetryContainer; }

	public CoursePresenterFragment getDataFragment()
	{
		return mDataFragment;
	}

	public void showCastLayout(boolean isShow)
	{
		// Starts with the activity's index but prefers the active controller's own index when that
		// controller exists.
		int index = mCurrentLectureIndex;

		if (!Tools.useMediaPlayer() && mPlayerMpxInstance != null)
		{
			index = mPlayerMpxInstance.getCurrentLectureIndex();
		}

		if (Tools.useMediaPlayer() && mMediaPlayerInstance != null)
		{
			index = mMediaPlayerInstance.getCurrentLectureIndex();
		}

		CastManagerHandler castManagerHandler = CastManagerHandler.getInstance();
		castManagerHandler.getCurrentRouteInfo();
		Lecture lecture = mCurrentCourse.getLectures().get(index);
		String strLecture = getString(R.string.player_casting_lecture);
		String strCasting = getString(R.string.player_casting_current);

		// Fills the {device_name} placeholder with the route name, or with an empty string when
		// there is no route or it has no name.
		if (castManagerHandler.getCurrentRouteInfo() != null
				&& !StringUtil.stringIsNullOrEmpty(castManagerHandler.getCurrentRouteInfo().getName()))
		{
			strCasting = strCasting.replace("{device_name}", castManagerHandler.getCurrentRouteInfo().getName());
		}
		else
		{
			strCasting = strCasting.replace("{device_name}", "");
		}

		mCastingTo.setText(strCasting);
		// The closing bold tag is appended to the lecture number, so the bold span runs from the
		// start to the number. Example: a template "Lecture {lecture_number}: {lecture_title}"
		// with number 3 gives "<b>Lecture 3</b>: " followed by the title.
		String strResult = "<b>" +
							strLecture.replace("{lecture_number}", lecture.getNumber() + "</b>").
							replace("{lecture_title}", lecture.getTitle());
		mCastLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);

		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
		{
			mCastInfo.setText(Html.fromHtml(strResult));
		}
		else
		{
			mCastInfo.setText(Html.fromHtml(strResult, Html.FROM_HTML_MODE_LEGACY));
		}
	}
}
