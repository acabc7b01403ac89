/*
 * Plays one lecture of a course full screen, either locally through a Bitmovin player or on a Cast
 * receiver through Casty, and keeps the controls, the stored progress, analytics events and a
 * media notification in step with it. onCreate copies the lecture and course from the arguments.
 * onCreateView wires every control and player listener, then picks a downloaded file or a stream;
 * for lectures with video it first asks NetworkGateway for a soundtrack, and the reply callbacks
 * choose audio or video. Each source goes through MediaSourceTask or UpdateMediaSourceTask, which
 * read the content type before building an HLS or progressive source and loading it. Shared fields
 * such as progress, pausePressed, switchedStreams, lectureComplete and currentLecture carry state
 * between button handlers, player events, cast callbacks and the broadcast receiver that turns
 * notification taps back into button clicks. Lecture changes go through updateLecture, and leaving
 * goes through closeActivity.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;

import com.bitmovin.player.BitmovinPlayer;
import com.bitmovin.player.BitmovinPlayerView;
import com.bitmovin.player.BitmovinSubtitleView;
import com.bitmovin.player.api.event.listener.OnErrorListener;
import com.bitmovin.player.api.event.listener.OnPlayListener;
import com.bitmovin.player.api.event.listener.OnPlaybackFinishedListener;
import com.bitmovin.player.api.event.listener.OnReadyListener;
import com.bitmovin.player.api.event.listener.OnSeekedListener;
import com.bitmovin.player.api.event.listener.OnStallEndedListener;
import com.bitmovin.player.api.event.listener.OnStallStartedListener;
import com.bitmovin.player.api.event.listener.OnTimeChangedListener;
import com.bitmovin.player.config.StyleConfiguration;
import com.bitmovin.player.config.media.HLSSource;
import com.bitmovin.player.config.media.ProgressiveSource;
import com.bitmovin.player.config.media.SourceConfiguration;
import com.bitmovin.player.config.media.SourceItem;
import com.bitmovin.player.config.track.SubtitleTrack;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.gson.Gson;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.activities.BaseActivity;
import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;
import com.draratec.TGCviewer.accedoDev.activities.SettingsActivity;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureEvents;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.constants.DraraTecURL;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.interfaces.ILectureItemListener;
import com.draratec.TGCviewer.accedoDev.interfaces.NetworkInterface;
import com.draratec.TGCviewer.accedoDev.preferences.PlaybackPreferences;
import com.draratec.TGCviewer.accedoDev.utils.ClearNotificationService;
import com.draratec.TGCviewer.accedoDev.utils.NetworkGateway;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;
import com.draratec.TGCviewer.accedoDev.utils.Tools;
import com.draratec.TGCviewer.accedoDev.utils.UIUtil;
import com.draratec.TGCviewer.accedoDev.widgets.AudioVideoSwitch;
import com.draratec.TGCviewer.accedoDev.widgets.FontFaceTextView;
import com.novoda.downloadmanager.lib.DownloadManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import jp.wasabeef.fresco.processors.BlurPostprocessor;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import pl.droidsonroids.casty.Casty;
import pl.droidsonroids.casty.CastyPlayer;

import draratec.com.framework.constants.StreamType;
import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.utils.FileUtils;
import draratec.com.framework.utils.StringUtil;

public class AVPlayerFragment extends BaseFragment implements
		AudioManager.OnAudioFocusChangeListener, CourseActivity.OnUserInteractionListener,
		CourseActivity.FragmentOnBackClickListener, RemoteMediaClient.ProgressListener, NetworkInterface {

	/**
	 * Changes the speed of the local player in every case. It also changes the speed on the cast
	 * receiver, but only when a session is connected and a remote client has been obtained.
	 * remoteMediaClient stays null until onCreateView or the cast session listener assigns it, and
	 * the null check covers that gap.
	 */
	public void setPlaybackRate(float rate)
    {
		player.setPlaybackSpeed(rate);
		// The same rate value is passed to both players; the remote client receives it unchanged
		// as a multiplier, so 1.5 means one and a half times normal speed on both sides.
		if (casty.isConnected() && remoteMediaClient != null)
		{
			remoteMediaClient.setPlaybackRate(rate);
		}

    }

	/**
	 * Receives wired-headset plug broadcasts and is registered on the application context in
	 * onCreateView and unregistered in onDestroy. Only ACTION_HEADSET_PLUG is handled; the "state"
	 * extra is read with -1 as its default, so an intent without that extra matches neither case
	 * below and changes nothing.
	 */
	private class HeadphoneIntentReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case Intent.ACTION_HEADSET_PLUG:
					int state = intent.getIntExtra("state", -1);

					// State 1 only records that headphones are in. State 0 pauses only when
					// nothing is cast, the local player is running and a plug-in was recorded
					// first. headphonesPlugged starts false, so an unplug that arrives without an
					// earlier state 1 broadcast leaves playback alone.
					switch (state) {
						case 0:
							// Headphones unplugged: pause local playback
							if (!casty.isConnected() && !player.isPaused() && headphonesPlugged)
							{
								updateState(false);
								player.pause();
								// pausePressed is set as if the user had pressed pause, so
								// onResume, network recovery and the ready listener do not restart
								// playback on their own. The paused notification and the
								// registered command receiver let the user resume from the
								// notification.
								pausePressed = true;
								headphonesPlugged = false;
								showNotification(mLectureBitmap, true);
								registerPlayerBC();
								showControls();
							}
							break;
						case 1:
							headphonesPlugged = true;
							break;
					}
					break;
			}
		}
	}

	private static final String TAG = "AVPlayerFragment";
	private URL avUrl;
	private URL videoUrl;
	private URL audioUrl;
	/**
	 * Number of forward progress ticks between two saves of lecture and course progress in
	 * updateProgressUI. It is read once from the application state in the constructor, which is
	 * why the field can be final.
	 */
	private final int mUpdateProgressTrigger;
	/**
	 * Skip lengths in seconds, indexed by the skip preferences. Index 5 is the "Custom" entry; the
	 * code never shows that text, because index 5 is replaced by the stored custom number of
	 * seconds before the label is set.
	 */
	private final String times[] = {"10", "15", "20", "30", "60", "Custom"};
	/**
	 * Playback speeds indexed by getPlaybackRate, covering indexes 0 to 5. Every reader first
	 * checks for index 6, which selects the custom rate from PlaybackPreferences, so this array is
	 * only indexed with 0 to 5.
	 */
	private final String[] rates = {"0.5", "0.75", "1.0", "1.25", "1.5", "2.0"};
	private BaseActivity mBaseActivity;
	private ILectureItemListener lectureItemListener;
	private BitmovinSubtitleView bitmovinSubtitleView;
	private RelativeLayout closedCaptionContainer;
	private RelativeLayout controlLayout;
	private SimpleDraweeView posterView;
	private FrameLayout posterContainerLayout;
	private FrameLayout playpauseContainerLayout;
	private ImageButton playPauseButton;
	private ImageButton playPauseSmallButton;
	private RelativeLayout playPauseSmallButtonLayout;
	private RelativeLayout loadingMask;
	private RelativeLayout loadingLayer;
	private ImageButton skipAheadButton;
	private ImageButton skipBackButton;
	private ImageButton fforwardButton;
	private ImageButton rewindButton;
	private ImageButton doneButton;
	private ImageButton ccButton;
	private MediaRouteButton mediaRouteButton;
	private FontFaceTextView lectureText;
	private FontFaceTextView courseText;
	private View placeView;
	private SeekBar progressBarControl;
	private SeekBar progressBarSmallControl;
	private TextView skipAheadText;
	private TextView skipBackText;
	private TextView durationTextView;
	private TextView progressTextView;
	private TextView videoOnlyTextView;
	private boolean isAudioOnly;
	private String lectureTitle;
	private int lecturePosition;
	private int lectureNumber;
	private int lectureProgress;
	/**
	 * Current position in whole seconds, shared by the player time listener, the seek bars, the
	 * skip buttons, the cast progress callback and the lecture saves. Cast positions arrive in
	 * milliseconds and are divided by 1000 before they are stored here.
	 */
	private int progress;
	/**
	 * Last progress seen by updateProgressUI; the save counter there only advances when progress
	 * has moved forward past this value, so pauses and backward seeks do not trigger saves.
	 */
	private int oldprogress;
	/**
	 * Lecture length in seconds used as the maximum of both seek bars; playerDuration below holds
	 * the length the player itself reports once a source is ready.
	 */
	private int duration;
	/**
	 * Length reported by the player in the ready listener, in whole seconds; the skip-ahead button
	 * compares progress with it to decide whether to store the full lecture duration.
	 */
	private int playerDuration;
	private String courseImage;
	private Course currentCourse;
	private Lecture currentLecture;
	private Casty casty;
	/**
	 * Set when a seek starts from a paused local player. The seeked listener then waits 100 ms,
	 * switches the play buttons to their playing look and clears it.
	 */
	private boolean seekMoved = false;
	/**
	 * True after a pause from a play button, the notification or a headphone unplug. While it is
	 * set, the ready listener, onResume, the cast disconnect handler and network recovery do not
	 * start playback by themselves.
	 */
	private boolean pausePressed = false;
	private SourceConfiguration mediaSource;
	private int buffer;
	private BitmovinPlayerView playerView;
	private BitmovinPlayer player;
	private Uri uri;
	private HeadphoneIntentReceiver headphoneReceiver;
	/**
	 * Becomes true on a state 1 headset broadcast and false after the unplug pause, so only an
	 * unplug that follows a recorded plug-in pauses playback.
	 */
	private boolean headphonesPlugged;
	private Download downloadItem;
	private SharedPreferences.Editor preferencesEditor;
	private SharedPreferences preferences;
	/**
	 * Saved choice of the audio/video switch, true by default. It decides which URL becomes avUrl,
	 * whether the player view or the poster is shown, and which content type is sent to the cast
	 * receiver.
	 */
	private boolean isVideoPreferred;
	private RemoteMediaClient remoteMediaClient;
	private boolean settingsShowing = false;
	/**
	 * Non-null exactly while the notification command receiver is registered; registerPlayerBC and
	 * unRegisterPlayerBC use it to avoid registering twice or unregistering a receiver that is not
	 * registered.
	 */
	private PlayerCommandHandler mPlayerCmdHandler;
	private AudioManager audioManager;
	/**
	 * Counts forward progress ticks toward mUpdateProgressTrigger and resets to 0 each time a save
	 * is made.
	 */
	private int mUpdateProgress = 0;
	/**
	 * Starts true. An audio focus loss while the player is running sets it false, so the later
	 * focus gain knows the pause came from the focus loss and resumes; the gain handler then sets
	 * it back to true.
	 */
	private boolean selfPaused = true;
	/**
	 * Set when onPause paused a video. showNotification then hides the notification buttons for
	 * video courses, and onResume sends a play event and clears it.
	 */
	private boolean activityPaused = false;
	private LinearLayout playerTitleDisplay;
	/**
	 * Registered with the application in onCreateView and unregistered in closeActivity and
	 * onDestroy; it cancels notification 777 when a CourseActivity is destroyed.
	 */
	private final NotificationActivityLifecycleCallbacks mCallbacks = new NotificationActivityLifecycleCallbacks();
	private LinearLayout topControlsLayout;
	private LinearLayout progressControlsLayout;
	private LinearLayout bottomControlsLayout;
	private Intent notificationService;
	private PlaybackPreferences playbackPreferences;
	private NotificationManager notificationManager;
	/**
	 * Guards onCompleteLecture against running twice for one lecture, since the playback-finished
	 * listener, the skip-ahead button and cast progress can each detect the end. The ready
	 * listener and updateLecture reset it for the next lecture.
	 */
	private boolean lectureComplete = false;
	/**
	 * Set when the time listener paused playback because the buffer ran low while offline without
	 * a finished download. While it is set and the device is still offline, the play buttons do
	 * nothing; network recovery clears it.
	 */
	private boolean buffering = false;
	private Runnable fadeRunnable;
	private Handler fadehandler;
	private Handler mainHandler;
	/**
	 * Turns true on the first updateState(true). closeActivity reports the played time to the
	 * lecture list only after this, so a player closed before it ever played reports nothing.
	 */
	private boolean mIsPlayerStart;
	/**
	 * Course image scaled to the notification icon width by getURIImage; the previous bitmap is
	 * recycled before a new one is stored here.
	 */
	private Bitmap mLectureBitmap;
	private NetworkGateway networkGateway;
	private AudioVideoSwitch avSwitch;
	/**
	 * Set when the audio/video switch changes avUrl while paused, and whenever a cast stream is
	 * switched. The next play press then reloads the source from avUrl, or switches the cast
	 * stream, instead of resuming the old media.
	 */
	private boolean switchedStreams;

	/**
	 * Fragments need a public constructor without arguments. The progress save trigger is read
	 * from the application singleton here, so the final field is set before any lifecycle method
	 * runs.
	 */
	public AVPlayerFragment() {
		mUpdateProgressTrigger = DraraTecApplication.getInstance().getAppStateInfo().getLectureProgressRefreshTrigger();
	}

	/**
	 * Arguments read by onCreate: "avurl" (a URL), "isAudioOnly", "title", "number" (0-based index
	 * into the course's lectures), "lectnumber" (the lecture's own number, used minus 1 as an
	 * index elsewhere), "progress", "duration" and "courseJson".
	 */
	public static AVPlayerFragment newInstance(Bundle args) {
		AVPlayerFragment fragment = new AVPlayerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its fields across a configuration change;
		// onConfigurationChanged re-lays out the existing views instead of rebuilding them.
		setRetainInstance(true);
		preferences = getContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		// The switch preference lives in the "Preferences" file and is written again by the switch
		// click handler; true is the default, so a first run prefers video.
		isVideoPreferred = preferences.getBoolean("isVideoPreferred", true);
		switchedStreams = false;
        mBaseActivity = getBaseActivity();
        // The host must be a CourseActivity or this cast throws ClassCastException. The fragment
        // relies on it for lecture items, timing reports, the shared Casty instance and back and
        // interaction callbacks.
        lectureItemListener = (CourseActivity) mBaseActivity;
		if (getArguments() != null) {
			if ((getArguments().getSerializable("avurl") instanceof URL)) {
				avUrl = (URL) getArguments().getSerializable("avurl");
			}
			isAudioOnly = getArguments().getBoolean("isAudioOnly", false);
			lectureTitle = getArguments().getString("title");
			lecturePosition = getArguments().getInt("number", 0);
			lectureNumber = getArguments().getInt("lectnumber", 0);
			progress = getArguments().getInt("progress", 0);
			// progress and lectureProgress both start from the same "progress" argument; progress
			// then moves with playback.
			lectureProgress = getArguments().getInt("progress", 0);
			duration = getArguments().getInt("duration", 0);
			// currentCourse is required later in onCreateView for the title, the lecture list and
			// the media type.
			currentCourse = Course.jsonToItem(getArguments().getString("courseJson"));
			// Reading the image URL or parsing it can throw; either failure is logged and leaves
			// courseImage null. uri is only assigned when parsing succeeds, so on failure it keeps
			// its previous value.
			try {
				courseImage = currentCourse.getImageURL();
				uri = Uri.parse(courseImage);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				courseImage = null;
			}
		}
		((CourseActivity) getBaseActivity()).setActivityListener(this);
	}

	/**
	 * Builds the whole player in one pass: starts the notification service, hooks up casting,
	 * wires the switch, every button, the player listeners and the seek bars, lays out the views
	 * for the current orientation, then chooses the first source. The source choice comes last, so
	 * every view and listener already exists when a load can fire the ready event.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_av_player,
				container, false);
		// The gateway reports network changes and request results back to this fragment through
		// NetworkInterface, that is networkStateChange, onDataReceived and onCallFailed.
		networkGateway = new NetworkGateway(this, getContext());
		mainHandler = new Handler(Looper.getMainLooper());
		notificationService = new Intent(mBaseActivity.getBaseContext(), ClearNotificationService.class);
		// From Android O the service is started with ContextCompat.startForegroundService; earlier
		// versions use a plain startService. closeActivity stops the same intent when the player
		// closes.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ContextCompat.startForegroundService(mBaseActivity, notificationService);
		}
		else
		{
			mBaseActivity.startService(new Intent(mBaseActivity, ClearNotificationService.class));
		}
		closedCaptionContainer = view.findViewById(R.id.closed_caption_container);
		// Full-sensor orientation lets the player rotate freely; closeActivity locks orientation
		// again when leaving.
		mBaseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		DraraTecApplication.getInstance().registerActivityLifecycleCallbacks(mCallbacks);
		casty = ((CourseActivity)mBaseActivity).casty;
		// If a cast session already exists when the view is built, progress callbacks every 1000
		// ms are attached so onProgressUpdated drives the UI from the receiver rather than from
		// the local player.
		if (casty.isConnected()) {
            CastSession session = CastContext.getSharedInstance(mBaseActivity).getSessionManager().getCurrentCastSession();
			remoteMediaClient = session.getRemoteMediaClient();
			remoteMediaClient.addProgressListener(this, 1000);
		}
		avSwitch = view.findViewById(R.id.av_switch_selector);
		videoOnlyTextView = view.findViewById(R.id.audioOnlyTextView);
		// Audio-only lectures never show the switch. Otherwise it stays INVISIBLE, keeping its
		// space, until the soundtrack reply in onDataReceived or a download path decides whether
		// both streams exist.
		if (isAudioOnly)
		{
			avSwitch.setVisibility(View.GONE);
		}
		else
		{
			avSwitch.setVisibility(View.INVISIBLE);
			//Check to see what switch is set
			avSwitch.setTogglePosition(isVideoPreferred);
			// Flips the switch, saves the new choice and retargets the current lecture. While the
			// local player runs, the new stream is loaded at once, on the receiver or locally.
			// While paused, only avUrl and switchedStreams change, and the next play press loads
			// it. Offline with a download record, only the visible surface changes, since the
			// stored file stays the source.
			avSwitch.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.d("AV SWITCH CLICK", "AV SWITCH WAS PRESSED " + avSwitch.getIsVideo());
					Log.d("NETWORK CONNECTION", "THERE IS A NETWORK CONNECTION: " + isConnected());
					avSwitch.toggleSwitch();
					//Save Preference
					Log.d("AV SWITCH POST TOGGLE", "AV SWITCH TOGGLED TO " + avSwitch.getIsVideo());
					preferencesEditor.putBoolean("isVideoPreferred", avSwitch.getIsVideo());
					preferencesEditor.commit();
					preferencesEditor.apply();
					Log.d("PREFERENCES SAVED", "IS VIDEO PREFERRED IS NOW SET TO " + preferences.getBoolean("isVideoPreferred", true));
					//Update Lecture
					if (avSwitch.getIsVideo())
					{
						currentLecture.setStreamType(StreamType.VIDEO);
					}
					else
					{
						currentLecture.setStreamType(StreamType.SOUNDTRACK);
					}

					// While casting, the session listener has paused the local player, so cast
					// sessions normally take the paused branch below, which also switches the cast
					// stream at once.
					if (!player.isPaused())
					{
						if (preferences.getBoolean("isVideoPreferred", true))
						{
							isVideoPreferred = true;
							// Offline with a download record, the stored file keeps playing; only
							// the poster and the player view trade places.
							if (!isConnected() && getDownloadedUrl() != null)
							{
								setCourseImage();
								posterView.setVisibility(View.INVISIBLE);
								playerView.setVisibility(View.VISIBLE);
							}
							else
							{
								// For video, getDownloadedUrl can still return the stored file,
								// and updateMediaSourceTask prefers that offline URL over the
								// stream whenever it is non-null.
								avUrl = videoUrl;
								String stringUrl = getDownloadedUrl();
								if (casty.isConnected())
								{
									switchedStreams = true;
									switchCastStream();
								}
								else
								{
									updateMediaSourceTask(avUrl,stringUrl);
								}
								posterView.setVisibility(View.INVISIBLE);
								playerView.setVisibility(View.VISIBLE);
								showLoadingMask();
							}
						}
						else
						{
							isVideoPreferred = false;
							if (!isConnected() && getDownloadedUrl() != null)
							{
								setCourseImage();
								posterView.setVisibility(View.VISIBLE);
								playerView.setVisibility(View.INVISIBLE);
							}
							else
							{
								setAudioUrl();
								avUrl = audioUrl;
								// Audio is always streamed here: with a null offline URL,
								// updateMediaSourceTask builds a progressive source for an
								// audio/mpeg reply and an HLS source for anything else.
								String stringUrl = null;
								if (casty.isConnected())
								{
									switchedStreams = true;
									switchCastStream();
								}
								else
								{
									updateMediaSourceTask(avUrl, stringUrl);
								}
								setCourseImage();
								posterView.setVisibility(View.VISIBLE);
								playerView.setVisibility(View.INVISIBLE);
								showLoadingMask();
							}
						}
					}
					else
					{
						// Paused: only avUrl, isVideoPreferred and switchedStreams change. The
						// play buttons check switchedStreams and reload from avUrl when playback
						// resumes. Cast sessions are switched at once, because the receiver plays
						// on its own.
						if (preferences.getBoolean("isVideoPreferred", true))
						{
							isVideoPreferred = true;
							avUrl = videoUrl;
							Log.d("AV URL SET", avUrl.toString());
							switchedStreams = true;
							if (casty.isConnected())
							{
								switchCastStream();
							}
						}
						else
						{
							isVideoPreferred = false;
							setAudioUrl();
							avUrl = audioUrl;
							Log.d("AV URL SET", avUrl.toString());
							setCourseImage();
							switchedStreams = true;
							if (casty.isConnected())
							{
								switchCastStream();
							}
						}
					}
				}
			});
		}
		// Reset here because the instance is retained; it becomes true again only when
		// updateState(true) runs for the new view.
		mIsPlayerStart = false;
		audioManager = (AudioManager) mBaseActivity.getSystemService(Context.AUDIO_SERVICE);
		// Registered on the application context, so it outlives the activity until onDestroy
		// unregisters it.
		headphoneReceiver = new HeadphoneIntentReceiver();
		IntentFilter filter  = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		DraraTecApplication.getInstance().registerReceiver(headphoneReceiver,filter);
		playbackPreferences = PlaybackPreferences.newInstance(mBaseActivity);
		String courseTitle = currentCourse.getTitle();
		// lecturePosition must be a valid index into the course's lecture list, or get throws
		// IndexOutOfBoundsException before any control is wired.
		currentLecture = currentCourse.getLectures().get(lecturePosition);
		OmnitureTracking.getInstance().initializeLecture(currentLecture);
		// The course is round-tripped through JSON to get a separate copy whose professors list
		// can be dropped and whose last lecture can be set, without changing currentCourse. Any
		// failure only skips saving this resume point.
		Gson gson = new Gson();
		try
		{
			Course courseToSave = Course.jsonToItem(gson.toJson(currentCourse));
			courseToSave.setProfessorsList(null);
			courseToSave.setLastLecture(currentLecture);
			DraraTecApplication.getInstance().getAppStateInfo().setLastCourseLecture(courseToSave);
			DraraTecApplication.getInstance().saveAppStateInfo();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Highlights the current lecture in the activity's list, then getURIImage posts the first
		// notification, with the course image once it has loaded.
		lectureItemListener.setCurrentLectureItem(lecturePosition);
		getURIImage();

		rewindButton = view.findViewById(R.id.rewind_button);
		// Restarts the current lecture when it is the first one or more than 10 seconds have
		// played; otherwise it steps back to an earlier lecture. Restarting on cast seeks the
		// receiver to 0; locally the player seeks to 0 and plays, and seekMoved is set if it had
		// been paused.
		rewindButton.setOnClickListener(v -> {
			if (lectureNumber == 1 || progress > 10) {
				OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, currentLecture);
				if (casty.isConnected() && NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance())) {
					casty.getPlayer().seek(0);
					currentLecture.setProgress(0);
				} else {
					player.seek(0D);
					if (player.isPaused()) {
						seekMoved = true;
					}
					currentLecture.setProgress(0);
					OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
					player.play();
				}
			} else {
				lectureItemListener.onPlayerTiming(progress, true);
				// Example: lectureNumber 5 gives current 3, so the loop, which walks down from the
				// last index and skips indexes above 3, tries 3, 2, 1 and 0, opening the first
				// that is unmarked and playable. If none qualifies, the timing is reported but
				// playback continues unchanged.
				int current = lectureNumber - 1;
				current -= 1;
				// Find the nearest earlier lecture that is unmarked and playable
				for (int x = currentCourse.getLectures().size() - 1; x >= 0; x--) {
					if (x <= current) {
						String fileRef = FileUtils.getLectureName(lectureItemListener.getLectureItem(x));
						if (!lectureItemListener.getLectureItem(x).getIsMarked()) {
							boolean online = NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance());
							Download download = DownloadManagerService.getInstance().getDownloadById(fileRef);
							// A lecture is playable when the device is online or its download
							// finished with STATUS_SUCCESSFUL. && binds tighter than ||, so this
							// reads online || (download exists && finished).
							if (online || download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
								if (!casty.isConnected()) {
									player.pause();
								} else {
									if (casty.getPlayer().isPlaying()) {
										casty.getPlayer().pause();
									}
									remoteMediaClient.pause();
								}
								// currentLecture is cleared around the close event, so that event
								// is sent without a lecture, and the previous-lecture event is
								// then sent for the one being opened.
								currentLecture = null;
								OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_CLOSE, null);
								currentLecture = lectureItemListener.getLectureItem(x);
								OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PREV, currentLecture);
								lectureItemListener.setCurrentLectureItem(x);
								updateLecture(currentLecture);
								return;
							}
						}
					}
				}
			}
		});
		fforwardButton = view.findViewById(R.id.fast_forward_button);
		// Example: lectureNumber 3 gives current 3, the 0-based index of the next lecture. The
		// loop opens the first index from 3 on that is unmarked and playable. On the last lecture,
		// current equals the list size and nothing happens apart from the timing report.
		fforwardButton.setOnClickListener(v -> {
			lectureItemListener.onPlayerTiming(progress, true);
			int current = lectureNumber - 1;
			current += 1;
			if (current < currentCourse.getLectures().size()) {
				// Find the nearest later lecture that is unmarked and playable
				for (int x = 0; x < currentCourse.getLectures().size(); x++) {
					if (x >= current) {
						String fileRef = FileUtils.getLectureName(lectureItemListener.getLectureItem(x));
						if (!lectureItemListener.getLectureItem(x).getIsMarked()) {
							boolean online = NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance());
							Download download = DownloadManagerService.getInstance().getDownloadById(fileRef);
							if (online || download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
								// The position is stored on the lecture being left before its stop
								// event and before currentLecture is replaced, so that lecture
								// keeps its progress.
								currentLecture.setProgress(progress);
								OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, currentLecture);
								if (!casty.isConnected()) {
									player.pause();
								} else {
									if (casty.getPlayer().isPlaying()) {
										casty.getPlayer().pause();
									}
									remoteMediaClient.pause();
								}
								currentLecture = null;
								currentLecture = lectureItemListener.getLectureItem(x);
								OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_NEXT, currentLecture);
								lectureItemListener.setCurrentLectureItem(x);
								updateLecture(currentLecture);
								return;
							}
						}
					}
				}
			}
		});
		playPauseButton = view
				.findViewById(R.id.play_pause_button);
		playPauseSmallButton = view
				.findViewById(R.id.play_pause_small_button);
		playPauseSmallButtonLayout = view
				.findViewById(R.id.play_pause_small_button_layout);
		loadingMask = view
				.findViewById(R.id.player_loading);
		loadingLayer = view
				.findViewById(R.id.loading_layer);
		topControlsLayout = view
				.findViewById(R.id.top_player_controls);
		progressControlsLayout = view
				.findViewById(R.id.progress_player_controls);
		bottomControlsLayout = view
				.findViewById(R.id.bottom_player_controls);
		playerTitleDisplay = view
				.findViewById(R.id.player_title_display);
		controlLayout = view.findViewById(R.id.control_layer);
		// On a touch-down while the controls are visible, any pending fade is cancelled and a new
		// one posted with no delay. Returning false leaves the event unconsumed, so the buttons
		// inside the layer still get their clicks.
		controlLayout.setOnTouchListener((v, event) ->
		{
			if(controlLayout.getVisibility() == View.VISIBLE && event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (fadehandler == null) {
					fadehandler = new Handler();
				}
				fadehandler.removeCallbacksAndMessages(null);
				fadeControls(0, false);
			}
			return false;
		});

		posterContainerLayout = view.findViewById(R.id.poster_container);
		playpauseContainerLayout = view.findViewById(R.id.play_pause_container);
		posterView = view.findViewById(R.id.poster);
		setCourseImage();
		placeView = view.findViewById(R.id.placeholder);
		progressBarControl = view
				.findViewById(R.id.player_progress);
		progressBarSmallControl = view
				.findViewById(R.id.player_progress_small);
		durationTextView = view
				.findViewById(R.id.duration_text);
		progressTextView = view
				.findViewById(R.id.progress_text);
		// Both seek bars count whole seconds from 0 to the lecture duration, so seek bar values
		// and progress can be exchanged directly.
		progressBarControl.setMax(duration);
		progressBarSmallControl.setMax(duration);
		lectureText = view
				.findViewById(R.id.lecturetitle);
		courseText = view
				.findViewById(R.id.coursetitle);
		// Shows the lecture number before the title; for example number 3 and title "Intro" give
		// "3. Intro". Locale.US keeps the digits Western whatever the device language is.
		lectureText.setText(String.format(Locale.US,"%d. %s", lectureNumber,
				lectureTitle));
		courseText.setText(courseTitle);

		skipBackText = view.findViewById(R.id.skip_back_text);
		// Preference index 5 is the "Custom" entry of times, so the stored custom seconds are
		// shown instead. The skip buttons parse this label with Integer.parseInt, so it must
		// remain a plain integer.
		if(playbackPreferences.getSkipBackTime() == 5)
		{
			skipBackText.setText(playbackPreferences.getCustomSkipBackTime() + "");
		}
		else
		{
			skipBackText.setText(times[playbackPreferences.getSkipBackTime()]);
		}
		skipAheadText = view.findViewById(R.id.skip_ahead_text);
		if(playbackPreferences.getSkipAheadTime() == 5)
		{
			skipAheadText.setText(playbackPreferences.getCustomSkipAheadTime() + "");
		}
		else
		{
			skipAheadText.setText(times[playbackPreferences.getSkipAheadTime()]);
		}

		mediaRouteButton = view
				.findViewById(R.id.media_route_button);
		// Casty wires the route button to the device chooser; connecting and disconnecting are
		// reported through the listeners below.
		casty.setUpMediaRouteButton(mediaRouteButton);

		// When a session becomes available, the controls are shown, the local player is paused and
		// hidden, and the new remote client starts delivering progress every 1000 ms.
		casty.setOnCastSessionUpdatedListener(castSession -> {
			if(castSession != null)
			{
				showControls();
				updateState(true);
				if(!player.isPaused()) {
					player.pause();
				}
				playerView.setVisibility(View.INVISIBLE);
				remoteMediaClient = castSession.getRemoteMediaClient();
				remoteMediaClient.addProgressListener(this, 1000);
			}

		});
		// Connecting casts the current lecture from its saved progress. Disconnecting detaches the
		// progress listener and, when some progress exists, returns to the local player at that
		// second and at the preferred rate, playing only if the user had not paused.
		casty.setOnConnectChangeListener(new Casty.OnConnectChangeListener() {

			@Override
			public void onConnected() {
				OmnitureTracking.getInstance().trackEvent(OmnitureEvents.CHROMECAST_STARTED_EVENT, null);
				castLecture();
			}

			@Override
			public void onDisconnected() {
				OmnitureTracking.getInstance().trackEvent(OmnitureEvents.CHROMECAST_ENDED_EVENT, null);
				getURIImage();
				if(remoteMediaClient != null)
				{
					remoteMediaClient.removeProgressListener(AVPlayerFragment.this);
				}
				if(playerView != null && progress > 0)
				{
					playerView.setVisibility(View.VISIBLE);
					player.seek(progress);
					// Index 6 selects the custom rate; indexes 0 to 5 are parsed from rates, for
					// example index 3 gives 1.25.
					if(playbackPreferences.getPlaybackRate() == 6)
					{
						player.setPlaybackSpeed((float)playbackPreferences.getCustomPlaybackRate());
					}
					else
					{
						player.setPlaybackSpeed(Float.parseFloat(rates[playbackPreferences.getPlaybackRate()]));
					}
					if (pausePressed == false) {
						player.play();
						updateState(true);
					}
				}
			}

		});
		doneButton = view.findViewById(R.id.done_button);
		// Cancels notification 777, the id showNotification posts under, stops the command
		// receiver, stops cast media and pauses locally before closeActivity(-1), which reports
		// the current progress as the played time. mediaMountEvent and the back callback also
		// close through this click.
		doneButton.setOnClickListener(v -> {
			if (notificationManager != null)
			{
				notificationManager.cancel(777);
			}

			unRegisterPlayerBC();
			updateState(false);

			if (casty.isConnected()) {
				casty.getPlayer().pause();
				remoteMediaClient.stop();
			}
			player.pause();
			closeActivity(-1);
		});
		//Captions button stays hidden
		ccButton = view.findViewById(R.id.cc_button);
		// The caption button is kept invisible; showSubtitleDialogButton is still wired to it.
		ccButton.setVisibility(View.INVISIBLE);
		ccButton.setOnClickListener(v -> showSubtitleDialogButton());
		ImageButton settingsButton = view.findViewById(R.id.settings_button);
		// settingsShowing keeps the poster blurred and lets fadeRunnable fade the controls even
		// while paused. The override argument makes the fade run while casting too. onResume
		// clears settingsShowing when SettingsActivity returns.
		settingsButton.setOnClickListener(v -> {
			settingsShowing = true;
			renderPosterBlur();
			if(fadehandler != null)
			{
				fadehandler.removeCallbacksAndMessages(null);
			}
			fadeControls(0, true);
			startActivity(SettingsActivity.newInstance(mBaseActivity, this));
		});

		skipBackButton = view.findViewById(R.id.skip_back_button);
		// Example: progress 100 and skip label "15" seek to 85. The cast receiver takes
		// milliseconds, so it is sent 85000; the local player takes seconds. A negative result is
		// stored on the lecture as 0 after the seek.
		skipBackButton.setOnClickListener(v -> {
			// Without a finished download and without a network connection, the button does
			// nothing.
			if(returnNoNetwork()){return;}
			int skipback = Integer.parseInt(skipBackText.getText().toString());
			// Progress is saved and a stop event sent only when something is playing, so the stop,
			// skip and play events below form a complete sequence.
			if (!player.isPaused() || casty.isConnected() && !casty.getPlayer().isPaused()) {
				currentLecture.setProgress(progress);
				OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, currentLecture);
			}
			if (casty.isConnected()) {
				// Seeking on the receiver also resumes it and clears pausePressed, so a skip while
				// paused starts playback.
				remoteMediaClient.seek((progress - skipback) * 1000);
				progress = progress - skipback;
				remoteMediaClient.play();
				pausePressed = false;
				updateState(true);
			} else {
				player.seek(progress - skipback);
				progress = progress - skipback;
				if (player.isPaused()) {
					seekMoved = true;
				}
				player.play();
				pausePressed = false;
				resetFadeControls();
			}
			OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_SKIP_BACK, currentLecture);
			// The lecture never stores a negative position; progress itself can go below 0 when
			// the skip is longer than the time played.
			if (progress < 0) {
				currentLecture.setProgress(0);
			} else {
				currentLecture.setProgress(progress);
			}
			OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);

		});
		skipAheadButton = view.findViewById(R.id.skip_ahead_button);
		// On cast, a jump that reaches the stream end (stream duration in ms divided by 1000)
		// completes the lecture instead of seeking, but only while the receiver plays and only
		// once per lecture. Example: progress 1790, skip 15, a stream of 1800000 ms completes;
		// progress 1700 seeks to 1715000 ms.
		skipAheadButton.setOnClickListener(v -> {
			if(returnNoNetwork()){return;}
			int skipahead = Integer.parseInt(skipAheadText.getText().toString());
			if (!player.isPaused() || casty.isConnected() && !casty.getPlayer().isPaused()) {
				currentLecture.setProgress(progress);
				OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, currentLecture);
			}
			if (casty.isConnected()) {
				if(remoteMediaClient != null)
				{
					if (progress + skipahead >= ((int) remoteMediaClient.getStreamDuration() / 1000)) {
						if (remoteMediaClient.isPlaying() && !lectureComplete) {
							currentLecture.setProgress((int) remoteMediaClient.getStreamDuration() / 1000);
							onCompleteLecture();
							lectureComplete = true;
						}
					} else {
						remoteMediaClient.seek((progress + skipahead) * 1000);
						progress = progress + skipahead;
						remoteMediaClient.play();
						pausePressed = false;
						updateState(true);
					}
				}
			} else {
				player.seek(progress + skipahead);
				progress = progress + skipahead;
				if (player.isPaused()) {
					seekMoved = true;
				}
				player.play();
				pausePressed = false;
				resetFadeControls();
			}
			OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_SKIP_FORWARD, currentLecture);
			// Past the length the player reported, the lecture stores its full duration rather
			// than the overshooting progress.
			if (progress > playerDuration) {
				currentLecture.setProgress(currentLecture.getDuration());
			} else {
				currentLecture.setProgress(progress);
			}
			OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);

		});
		// Key under which DownloadManagerService stores this lecture's download; used at the end
		// of this method to find a local file.
		String fileRef = FileUtils.getLectureName(currentLecture);
		StyleConfiguration customStyleSettings = new StyleConfiguration();
		customStyleSettings.setUiEnabled(true);
		playerView = view.findViewById(R.id.playerView);
		// The built-in player UI is hidden and autoplay is off, so playback starts only from the
		// ready listener or explicit play calls in this fragment.
		playerView.setUiVisible(false);
		player = playerView.getPlayer();
		player.getConfig().getPlaybackConfiguration().setAutoplayEnabled(false);
		bitmovinSubtitleView = new BitmovinSubtitleView(getBaseActivity());
		bitmovinSubtitleView.setPlayer(player);
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		closedCaptionContainer.addView(bitmovinSubtitleView,rParams);
		tintControlButtons();
		// Video is shown only for a video course with video preferred; any other case shows the
		// poster and hides the player view.
		if (currentCourse.getMediaType().equalsIgnoreCase("VIDEO") && isVideoPreferred
		)
		{
			posterView.setVisibility(View.INVISIBLE);
			playerView.setVisibility(View.VISIBLE);
		}
		else
		{
			posterView.setVisibility(View.VISIBLE);
			playerView.setVisibility(View.INVISIBLE);
		}
		// Stalls show the loading mask and stall ends hide it; the null checks guard against the
		// views not being found in the layout.
		player.addEventListener((OnStallStartedListener) event -> {
			if(loadingMask != null && loadingLayer != null) {
				showLoadingMask();
			}
		});
		player.addEventListener((OnStallEndedListener) event -> {
			if(loadingMask != null && loadingLayer != null) {
				hideLoadingMask();
			}
		});
		// Each play start requests audio focus with this fragment as listener. From Android O this
		// goes through an AudioFocusRequest that pauses instead of ducking; earlier versions use
		// the stream-based request.
		player.addEventListener((OnPlayListener) event -> {

			if(loadingMask != null && loadingLayer != null && loadingMask.getVisibility() == View.VISIBLE)
			{
				hideLoadingMask();
			}
			if (audioManager != null)
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
					AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes).setOnAudioFocusChangeListener(this).setWillPauseWhenDucked(true).build();
					audioManager.requestAudioFocus(request);
				}
				else
				{
					audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				}
			}
		});
		// Runs after each load. It resets lectureComplete, records the player's duration and,
		// unless the user paused, seeks to progress and plays. A saved progress at or past the
		// player's duration restarts at 0. While casting, only the UI, notification and analytics
		// are updated. Nothing happens unless fragmentIsVisible finds this fragment visible under
		// its tag.
		player.addEventListener((OnReadyListener) event -> {
			lectureComplete = false;
			if (fragmentIsVisible()) {
				playerDuration = (int) player.getDuration();
				durationTextView.setText(formatSeconds(currentLecture.getDuration()));
				if (!pausePressed) {
					// Example: a saved progress of 1800 on an 1800 second source restarts at 0; a
					// saved 600 seeks to 600 and plays.
					if (currentLecture
							.getProgress() >= (int) player.getDuration()) {
						progress = 0;
						if (!casty.isConnected()) {
							currentLecture.setProgress(progress);
							player.seek(progress);
							player.play();
						}
					} else if (progress > -1) {
						if (!casty.isConnected()) {
							player.seek(progress);
							player.play();
						}
					}
					OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
					updateState(true);
					showNotification(mLectureBitmap, false);
					registerPlayerBC();
					tintControlButtons();
				}
			}
		});
		// The full duration is stored before onCompleteLecture, so the finished lecture is saved
		// as complete even if the player then closes.
		player.addEventListener((OnPlaybackFinishedListener) event -> {
			if (!lectureComplete) {
				currentLecture.setProgress(currentLecture.getDuration());
				onCompleteLecture();
				lectureComplete = true;
			}
		});
		// The 100 ms delay lets the player state settle before seekMoved switches the play button
		// to its playing look.
		player.addEventListener((OnSeekedListener) event -> new Handler().postDelayed(() -> {
			if (seekMoved) {
				updateState(true);
				seekMoved = false;
			}
		},100));
		// Runs while the local player plays. Positive times update progress and the UI. When the
		// lecture has no finished download and the device is offline, the buffer is checked and
		// playback pauses behind the loading mask.
		player.addEventListener((OnTimeChangedListener) event ->
		{
			if(!player.isPaused())
			{
				// The time is in seconds and truncated to int; a time of 0 leaves progress as it
				// was.
				long time = (long)event.getTime();
				if(time > 0)
				{
					progress = (int) time;
					updateProgressUI();
				}
				// returnNoNetwork is true only offline without a finished download; once buffering
				// is set, later ticks skip this check.
				if(!buffering && returnNoNetwork()) {
					if (currentCourse.getMediaType().equalsIgnoreCase("VIDEO")) {
						buffer = (int) player.getVideoBufferLength();
					} else {
						buffer = (int) player.getAudioBufferLength();
					}
					// The check compares the buffered length truncated to int: values 6 to 20
					// pause and show the mask, while 5 or less and anything above 20 do not.
					if (buffer <= 20 && buffer > 5) {
						mBaseActivity.runOnUiThread(() -> {
							if(loadingMask != null && loadingLayer != null) {
								player.pause();
								showLoadingMask();
								buffering = true;
							}
						});
					}
				}
			}
		});
		// An error whose message contains "redirected" reloads avUrl as a progressive source and,
		// when not casting, plays it locally; other errors are only logged.
		player.addEventListener((OnErrorListener) event -> {
			Log.d(TAG, "ERROR " + event.getMessage() + " " + event.getCode());
			if(event.getMessage().contains("redirected"))
			{
				ProgressiveSource progressiveSource = new ProgressiveSource(avUrl.toString());
				SourceItem sourceItem = new SourceItem(progressiveSource);
				mediaSource = new SourceConfiguration();
				mediaSource.addSourceItem(sourceItem);
				player.load(mediaSource);
				if (!casty.isConnected()) {
					player.play();
					updateState(true);
					getURIImage();
				}
				OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
			}
		});
		// Checks the cast state first. While casting, it pauses a playing receiver, or otherwise
		// either switches the cast stream after an audio/video change or resumes. Locally, it
		// pauses only when running, not stalled and not already paused by the user; otherwise it
		// resumes, reloading from avUrl first if switchedStreams is set. While buffering offline
		// it does nothing.
		playPauseButton.setOnClickListener(v -> {
			if(!buffering)
			{
				if(loadingMask != null && loadingLayer != null && loadingMask.getVisibility() == View.VISIBLE) {
					hideLoadingMask();
				}
			}
			else if(returnNoNetwork())
			{
				return;
			}
			if (casty.isConnected()) {
				if (!casty.getPlayer().isPaused() && !casty.getPlayer().isBuffering()) {
					if (casty.getPlayer().isPlaying()) {
						updateState(false);
						casty.getPlayer().pause();
						currentLecture.setProgress(progress);
						pausePressed = true;
						showNotification(mLectureBitmap, true);
					}
				} else
				{
					if(switchedStreams){
						switchCastStream();
					}
					else {
						casty.getPlayer().play();
						OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
						updateState(true);
						pausePressed = false;
						getURIImage();
					}
				}
			} else {
				if (pausePressed == false && !player.isPaused() && !player.isStalled()) {
					if(!player.isPaused()) {
						progressBarControl.setProgress(progress);
						progressBarSmallControl.setProgress(progress);
						progressTextView.setText(formatSeconds(progress));
						currentLecture.setProgress(progress);
						updateState(false);
						player.pause();
						pausePressed = true;
						showNotification(mLectureBitmap, true);
					}
				} else {
					if(switchedStreams)
					{
						switchedStreams = false;
						String stringUrl = null;
						// Video, or any playback while offline, prefers the stored file; online
						// audio keeps a null offline URL so it streams from avUrl.
						if(isVideoPreferred || !isConnected())
						{
							stringUrl = getDownloadedUrl();
						}
						updateMediaSourceTask(avUrl, stringUrl);
						if(!isVideoPreferred) {
							posterView.setVisibility(View.VISIBLE);
							playerView.setVisibility(View.INVISIBLE);
						}
						else
						{
							posterView.setVisibility(View.INVISIBLE);
							playerView.setVisibility(View.VISIBLE);
						}
						OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
						getURIImage();
						pausePressed = false;
					}
					else
					{
						progressBarControl.setProgress(progress);
						progressBarSmallControl.setProgress(progress);
						progressTextView.setText(formatSeconds(progress));
						player.play();
						OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
						updateState(true);
						getURIImage();
						pausePressed = false;
					}
				}
			}
		});
		// Landscape twin of the large play button with the same checks, except that while casting
		// it always resumes and never switches the cast stream. The notification receiver clicks
		// whichever of the two buttons the current orientation shows.
		playPauseSmallButton.setOnClickListener(v -> {
			if(!buffering)
			{
				if(loadingMask != null && loadingLayer != null && loadingMask.getVisibility() == View.VISIBLE) {
					hideLoadingMask();
				}
			}
			else if(returnNoNetwork())
			{
				return;
			}
			if (casty.isConnected()) {
				if (!casty.getPlayer().isPaused() && !casty.getPlayer().isBuffering())
				{
					if (casty.getPlayer().isPlaying())
					{
						updateState(false);
						casty.getPlayer().pause();
						currentLecture.setProgress(progress);
						pausePressed = true;
						showNotification(mLectureBitmap, true);
					}
				}
				else
				{
					casty.getPlayer().play();
					OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
					updateState(true);
					pausePressed = false;
					getURIImage();
				}
			} else {
				if (pausePressed == false && !player.isPaused() && !player.isStalled())
				{
					if(!player.isPaused()) {
						progressBarControl.setProgress(progress);
						progressBarSmallControl.setProgress(progress);
						progressTextView.setText(formatSeconds(progress));
						currentLecture.setProgress(progress);
						updateState(false);
						player.pause();
						pausePressed = true;
                        showNotification(mLectureBitmap, true);
					}
				}
				else
				{
					if(switchedStreams)
					{
						switchedStreams = false;
						String stringUrl = null;
						if(isVideoPreferred || !isConnected())
						{
							stringUrl = getDownloadedUrl();
						}
						updateMediaSourceTask(avUrl, stringUrl);
						if(!isVideoPreferred) {
							posterView.setVisibility(View.VISIBLE);
							playerView.setVisibility(View.INVISIBLE);
						}
						else
						{
							posterView.setVisibility(View.INVISIBLE);
							playerView.setVisibility(View.VISIBLE);
						}
						OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
						getURIImage();
						pausePressed = false;
					}
					else
					{
						progressBarControl.setProgress(progress);
						progressBarSmallControl.setProgress(progress);
						progressTextView.setText(formatSeconds(progress));
						player.play();
						OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
						updateState(true);
						getURIImage();
						pausePressed = false;
					}
				}
			}
		});

		// Fades the controls out over 300 ms, but only with video preferred and while the player
		// runs or settings are open. After the fade the big play button is removed from layout;
		// for an audio course whose controls stayed hidden and settings are closed, the poster is
		// reset to the plain image.
		fadeRunnable = new Runnable() {
			@Override public void run() {
				if ((!player.isPaused() || settingsShowing) && isVideoPreferred) {
					controlLayout.animate().alpha(0f)
							.setDuration(300)
							.setListener(new AnimatorListenerAdapter() {
								@Override public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									controlLayout.setVisibility(View.INVISIBLE);
									playPauseButton.setVisibility(View.GONE);
									if (currentCourse.getMediaType()
											.equalsIgnoreCase("AUDIO") && controlLayout.getVisibility() != View.VISIBLE && !settingsShowing) {
										posterView.setImageURI(uri);
									}
								}
							});

				}
			}
		};
		// Initial layout for the current orientation. onConfigurationChanged repeats the same
		// rules on rotation, so a layout change has to be made in both places to stay consistent.
		int currentOrientation =
				getResources().getConfiguration().orientation;
		// Landscape fills the screen with the video surfaces, swaps to the small play button and
		// seek bar, and moves the progress row to the bottom with the button row above it.
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			((ViewGroup.MarginLayoutParams) posterContainerLayout.getLayoutParams()).topMargin = 0;
			((ViewGroup.MarginLayoutParams) playpauseContainerLayout.getLayoutParams()).topMargin = 0;
			posterView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			closedCaptionContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			placeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			topControlsLayout.getLayoutParams().height = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),45f);
			bottomControlsLayout.getLayoutParams().height = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),65f);
			playPauseSmallButtonLayout.setVisibility(View.VISIBLE);
			playPauseSmallButton.setVisibility(View.VISIBLE);
			playPauseButton.setVisibility(View.GONE);
			progressBarControl.setVisibility(View.INVISIBLE);
			progressBarSmallControl.setVisibility(View.VISIBLE);
			if(mBaseActivity.isTablet())
			{
			    adjustControlsLandscape();
			}
			bottomControlsLayout.setWeightSum(5);
			((RelativeLayout.LayoutParams)bottomControlsLayout.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)progressControlsLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)progressControlsLayout.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
			((RelativeLayout.LayoutParams)bottomControlsLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.progress_player_controls);
			((RelativeLayout.LayoutParams)bottomControlsLayout.getLayoutParams()).bottomMargin = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),30f);
			((RelativeLayout.LayoutParams)playerTitleDisplay.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
			((RelativeLayout.LayoutParams)playerTitleDisplay.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.bottom_player_controls);
		} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT || currentOrientation == Configuration.ORIENTATION_UNDEFINED)  {
		    // Phones get 280 dp surfaces under a 100 dp margin. Tablets get a top margin of one
		    // fifth (sw600) or one quarter of the screen height in dp, and surfaces of 360 dp or
		    // 460 dp.
		    if(!mBaseActivity.isTablet()) {
                ((ViewGroup.MarginLayoutParams) posterContainerLayout.getLayoutParams()).topMargin = (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 100f);
                ((ViewGroup.MarginLayoutParams) playpauseContainerLayout.getLayoutParams()).topMargin = (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 100f);
                posterView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 280f), Gravity.CENTER));
                playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 280f), Gravity.CENTER));
                closedCaptionContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 280f), Gravity.CENTER));
                placeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 280f), Gravity.CENTER));
            }
            else if (mBaseActivity.isTablet())
            {
                // The screen height is read in pixels and converted to dp, so the fraction below
                // is taken in dp and converted back to pixels for the margin.
                DisplayMetrics metrics = new DisplayMetrics();
                mBaseActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                float heightDP = UIUtil.pxToDp(DraraTecApplication.getInstance(),height);
                if(mBaseActivity.isSw600())
                {
                    ((ViewGroup.MarginLayoutParams) posterContainerLayout.getLayoutParams()).topMargin = (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), heightDP / 5);
                    ((ViewGroup.MarginLayoutParams) playpauseContainerLayout.getLayoutParams()).topMargin = (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), heightDP / 5);
                    posterView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 360f), Gravity.CENTER));
                    playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 360f), Gravity.CENTER));
                    closedCaptionContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 360f), Gravity.CENTER));
                    placeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 360f), Gravity.CENTER));
                }
                else
                {
                    ((ViewGroup.MarginLayoutParams) posterContainerLayout.getLayoutParams()).topMargin = (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), heightDP / 4);
                    ((ViewGroup.MarginLayoutParams) playpauseContainerLayout.getLayoutParams()).topMargin = (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), heightDP / 4);
                    posterView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 460f), Gravity.CENTER));
                    playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 460f), Gravity.CENTER));
                    closedCaptionContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 460f), Gravity.CENTER));
                    placeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 460f), Gravity.CENTER));
                }
                adjustControlsPortrait();
            }
		    // Portrait restores the large play button and seek bar and puts the button row at the
		    // bottom with the progress row above it.
		    topControlsLayout.getLayoutParams().height = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),50f);
			bottomControlsLayout.getLayoutParams().height = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),75f);
			playPauseSmallButtonLayout.setVisibility(View.GONE);
			playPauseSmallButton.setVisibility(View.GONE);
			progressBarSmallControl.setVisibility(View.INVISIBLE);
			progressBarControl.setVisibility(View.VISIBLE);
			playPauseButton.setVisibility(View.VISIBLE);
			bottomControlsLayout.setWeightSum(4);
			((RelativeLayout.LayoutParams)progressControlsLayout.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)bottomControlsLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)bottomControlsLayout.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
			((RelativeLayout.LayoutParams)bottomControlsLayout.getLayoutParams()).bottomMargin = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),5f);
			((RelativeLayout.LayoutParams)progressControlsLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.bottom_player_controls);
			((RelativeLayout.LayoutParams)playerTitleDisplay.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
			((RelativeLayout.LayoutParams)playerTitleDisplay.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.progress_player_controls);
		}
		// Text sizes rise with screen width class: phones use the smallest set, sw600 tablets the
		// next, sw720 and sw800 the next, and any other tablet the largest.
		if(mBaseActivity.isTablet()) {
			if(mBaseActivity.isSw600())
			{
				durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				lectureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				courseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			else if(mBaseActivity.isSw800() || mBaseActivity.isSw720())
			{
				durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				lectureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				courseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
			else
			{
				durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				lectureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				courseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			}
		}
		else if(!mBaseActivity.isTablet())
		{
			durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			lectureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			courseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
		// onProgressChanged also fires when code calls setProgress, so progress and the time label
		// follow every change, not only drags. This listener's own oldprogress hides the field and
		// holds the value before the latest change, which decides whether a skip back or skip
		// forward event is sent.
		progressBarControl
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Example: a drag from 300 down to 200 ends with the last change 201 to 200,
					// so oldprogress is 201 and a skip back is reported.
					int oldprogress;

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int newProgress, boolean fromUser) {
						oldprogress = progress;
						progress = newProgress;
						progressTextView.setText(formatSeconds(progress));
					}

					// Touching the bar pauses playback locally or on the receiver and saves the
					// position before the seek, with a stop event.
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						if (!casty.isConnected()) {
							player.pause();
						} else {
							remoteMediaClient.pause();
						}
						resetFadeControls();
						currentLecture.setProgress(progress);
						OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, currentLecture);
					}

					// Seeks to the released second (milliseconds on the receiver, seconds
					// locally), stores it, reports timing and resumes. seekMoved is set afterwards
					// if the player is still not running.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if(oldprogress > progress)
						{
							OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_SKIP_BACK, currentLecture);
						}
						else
						{
							OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_SKIP_FORWARD, currentLecture);
						}
						if (casty.isConnected()) {
							progress = seekBar.getProgress();
							remoteMediaClient.seek(progress * 1000);
							remoteMediaClient.play();
							mBaseActivity.runOnUiThread(() -> {
							    progressBarControl.setProgress(progress);
								progressBarSmallControl.setProgress(progress);
							});

							currentLecture.setProgress(progress);
						} else {
							player.seek(progress);
							player.play();
							progressBarControl.setProgress(progress);
							progressBarSmallControl.setProgress(progress);
							currentLecture.setProgress(progress);
						}
						// Timing reports the full length when the release reaches the end.
						// Example: a cast stream of 1800000 ms gives dur 1800, and a release at
						// 1800 reports 1800; locally, a release at the player's length reports the
						// lecture duration.
						int dur = 0;
						if (casty.isConnected() && (remoteMediaClient != null))
						{
							dur = (int) (remoteMediaClient.getStreamDuration() / 1000);
						}
						if (dur > 0 && progress >= dur)
						{
							lectureItemListener.onPlayerTiming(dur, true);
						}
						else if (player.getDuration() > 0 && progress >= (int)player.getDuration())
						{
							lectureItemListener.onPlayerTiming(currentLecture.getDuration(), true);
						} else {
							lectureItemListener.onPlayerTiming(progress, true);
						}
						OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
						pausePressed = false;
						updateState(true);
						if (player.isPaused() || !casty.getPlayer().isPlaying()) {
							seekMoved = true;
						}
					}
				});

		// Same as the large bar, except that timing is always reported with the released position,
		// without the end-of-lecture check.
		progressBarSmallControl
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					int oldprogress;

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int newProgress, boolean fromUser) {
						oldprogress = progress;
						progress = newProgress;
						progressTextView.setText(formatSeconds(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						if (!casty.isConnected()) {
							player.pause();
						} else {
							remoteMediaClient.pause();
						}
						resetFadeControls();
						currentLecture.setProgress(progress);
						OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, currentLecture);
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if(oldprogress > progress)
						{
							OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_SKIP_BACK, currentLecture);
						}
						else
						{
							OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_SKIP_FORWARD, currentLecture);
						}
						if (casty.isConnected()) {
							progress = seekBar.getProgress();
							remoteMediaClient.seek(progress * 1000);
							remoteMediaClient.play();
							mBaseActivity.runOnUiThread(() -> {
								progressBarControl.setProgress(progress);
								progressBarSmallControl.setProgress(progress);
							});
							currentLecture.setProgress(progress);
						} else {
							player.seek(progress);
							player.play();
							progressBarControl.setProgress(progress);
							progressBarSmallControl.setProgress(progress);
							currentLecture.setProgress(progress);
						}
						lectureItemListener.onPlayerTiming(progress, true);
						OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
						pausePressed = false;
						updateState(true);
						if(player.isPaused() || !casty.getPlayer().isPlaying()) {
							seekMoved = true;
						}
					}
				});
		//Check for download
		downloadItem = null;
		downloadItem = DownloadManagerService.getInstance().getDownloadById(fileRef);
		// A download record with a status outside the listed unfinished codes plays from the
		// stored file; an unfinished download, or no record at all, goes through makeAudioCall and
		// streams.
		if(downloadItem != null)
		{
			//Download not finished yet
			if(downloadItem.getStatus() == 2 || downloadItem.getStatus() == 4 || downloadItem.getStatus() == 1 || downloadItem.getStatus() == 32 || downloadItem.getStatus() == 64 || downloadItem.getStatus() == 16)
			{
				makeAudioCall();
			}
			else
			{
				ProgressiveSource progressiveSource = new ProgressiveSource("file://" + downloadItem.getFileUri());
				SourceItem sourceItem = new SourceItem(progressiveSource);
				mediaSource = new SourceConfiguration();
				mediaSource.addSourceItem(sourceItem);
				//proceed to set up
				if (downloadItem.getSaveInSDCard()) {
					if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ){
						String uri = downloadItem.getFileUri();
						boolean externalFileExists = new File(uri).exists();
						if(!externalFileExists) {
							//Don't start the build player task

						}
						else
						{
							if(isConnected() && isAudioOnly)
							{
								avSwitch.setVisibility(View.GONE);
								currentLecture.setStreamType(StreamType.AUDIO);
								startDownloadedAudio();
							}
							else if(isConnected() && !isAudioOnly)
							{
								avSwitch.setVisibility(View.VISIBLE);
								currentLecture.setStreamType(StreamType.VIDEO);
								setVideoUrl();
								startVideo();
							}
							else if(!isConnected() && isAudioOnly)
							{
								avSwitch.setVisibility(View.GONE);
								currentLecture.setStreamType(StreamType.AUDIO);
								startDownloadedAudio();
							}
							//If there is no connection and this has both audio and video, play video
							else if(!isConnected() && !isAudioOnly)
							{
								avSwitch.setVisibility(View.GONE);
								currentLecture.setStreamType(StreamType.VIDEO);
								setVideoUrl();
								startVideo();
							}
						}
					} else {
						//Don't start the build player task
					}
				}
				else
				{
					// Internal downloads follow the same four connectivity and audio-only branches
					// as SD card downloads, and additionally show the poster for audio.
					String uri = downloadItem.getFileUri();
					boolean externalFileExists = new File(uri).exists();
					if(!externalFileExists) {
						//Don't start the build player task
					}
					else
					{
						if(isConnected() && isAudioOnly)
						{
							avSwitch.setVisibility(View.GONE);
							currentLecture.setStreamType(StreamType.AUDIO);
							startDownloadedAudio();
							posterView.setVisibility(View.VISIBLE);
							playerView.setVisibility(View.INVISIBLE);
						}
						else if(isConnected() && !isAudioOnly)
						{
							avSwitch.setVisibility(View.VISIBLE);
							currentLecture.setStreamType(StreamType.VIDEO);
							setVideoUrl();
							startVideo();
						}
						else if(!isConnected() && isAudioOnly)
						{
							avSwitch.setVisibility(View.GONE);
							currentLecture.setStreamType(StreamType.AUDIO);
							startDownloadedAudio();
							posterView.setVisibility(View.VISIBLE);
							playerView.setVisibility(View.INVISIBLE);
						}
						//If there is no connection and this has both audio and video, play video
						else if(!isConnected() && !isAudioOnly)
						{
							avSwitch.setVisibility(View.GONE);
							currentLecture.setStreamType(StreamType.VIDEO);
							setVideoUrl();
							startVideo();
						}
					}
				}
			}
		} else {
			makeAudioCall();
		}
		return view;
	}

	/**
	 * Gives both play buttons the same 20% opacity that showLoadingMask uses, on the UI thread,
	 * while an audio-only source is being prepared.
	 */
	private void adjustPlayButtonAlpha()
	{
		mBaseActivity.runOnUiThread(() -> {
			playPauseButton.setAlpha(.2f);
			playPauseSmallButton.setAlpha(.2f);
		});
	}

	/**
	 * Posted to the UI thread, so it can be called from player, network and cast callbacks; it
	 * also restores full opacity on both play buttons.
	 */
	private void hideLoadingMask() {
		mBaseActivity.runOnUiThread(() -> {
			loadingMask.setVisibility(View.GONE);
			loadingLayer.setVisibility(View.GONE);
			playPauseButton.setAlpha(1f);
			playPauseSmallButton.setAlpha(1f);
		});
	}

	/**
	 * Posted to the UI thread. Because the change happens later, a visibility check made right
	 * after this call can still see the old state.
	 */
	private void showLoadingMask() {
		mBaseActivity.runOnUiThread(() -> {
			loadingMask.setVisibility(View.VISIBLE);
			loadingLayer.setVisibility(View.VISIBLE);
			playPauseButton.setAlpha(.2f);
			playPauseSmallButton.setAlpha(.2f);
		});
	}

	/**
	 * Called by the local time listener and by cast progress updates. Example: with a trigger of
	 * 5, the fifth forward tick saves lecture and course progress and resets the counter; ticks
	 * that do not move forward never count. Progress is also reported to analytics on every call.
	 */
	private void updateProgressUI() {
		mBaseActivity.runOnUiThread(() -> {
			progressBarControl.setProgress(progress);
			progressBarSmallControl.setProgress(progress);
			progressTextView.setText(formatSeconds(progress));
			durationTextView.setText(formatSeconds(currentLecture.getDuration()));
			currentLecture.setProgress(progress);
		});
		// progress is compared with the previous tick, and oldprogress is updated after the check,
		// so each tick counts at most once.
		if(oldprogress < progress) {
			if (++mUpdateProgress == mUpdateProgressTrigger) {
				mUpdateProgress = 0;
				lectureItemListener.onUpdateLecture(currentLecture, true);
				lectureItemListener.onUpdateCourseProgress(currentLecture);
			}
		}
		oldprogress = progress;
		OmnitureTracking.getInstance().trackMediaProgress(currentLecture);
		// While casting, reaching two seconds before the stream end completes the lecture once.
		// Example: an 1800000 ms stream gives dur 1800, so progress 1798 completes it.
		if(remoteMediaClient != null && remoteMediaClient.isPlaying())
		{
			int dur = (int)remoteMediaClient.getStreamDuration() / 1000;
			if(progress>= dur - 2 && !lectureComplete)
			{
				currentLecture.setProgress(dur);
				if(progress >= dur - 2)
				{
					onCompleteLecture();
					lectureComplete = true;
				}
			}
		}
	}

	/**
	 * Opens a connection to the URL off the UI thread only to read its Content-Type; any failure
	 * is logged and yields null. onPostExecute hands the type to the listener on the UI thread.
	 * The class is static, so it holds the fragment only through its listener.
	 */
	private static class MediaSourceTask extends AsyncTask<String, Void, String>
	{

		private MediaSourceTaskListener listener;
		private String mediaType;

		@Override
		protected String doInBackground(String... uri) {
			try
			{
				URL url = new URL(uri[0]);
				URLConnection connection = url.openConnection();
				mediaType = connection.getContentType();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return mediaType;
		}

		@Override
		protected void onPostExecute(String contentType) {
			if (listener != null) {
				listener.onMediaSourceTaskListenerFinished(contentType);
			}
		}

		void setListener(MediaSourceTaskListener listener) {
			this.listener = listener;
		}

		interface MediaSourceTaskListener {
			void onMediaSourceTaskListenerFinished(String type);
		}
	}

	/**
	 * Same content-type probe as MediaSourceTask, with its own listener type so
	 * updateMediaSourceTask can apply the offline URL and stream type rules.
	 */
	private static class UpdateMediaSourceTask extends AsyncTask<String, Void, String>
	{

		private UpdateMediaSourceTaskListener listener;
		private String mediaType;

		@Override
		protected String doInBackground(String... uri) {
			try
			{
				URL url = new URL(uri[0]);
				URLConnection connection = url.openConnection();
				mediaType = connection.getContentType();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return mediaType;
		}

		@Override
		protected void onPostExecute(String contentType) {
			if (listener != null) {
				listener.onUpdateMediaSourceTaskListenerFinished(contentType);
			}
		}

		void setListener(UpdateMediaSourceTaskListener listener) {
			this.listener = listener;
		}

		interface UpdateMediaSourceTaskListener {
			void onUpdateMediaSourceTaskListenerFinished(String type);
		}
	}

	/**
	 * Used for audio-only lectures. An audio/mpeg reply becomes a progressive source with the
	 * course image as poster; any other type, or null, becomes an HLS source over https.
	 * buildMedia then loads it.
	 */
	private void mediaSourceTask() {
		MediaSourceTask getTypeTask = new MediaSourceTask();
		getTypeTask.setListener(new MediaSourceTask.MediaSourceTaskListener() {
			@Override
			public void onMediaSourceTaskListenerFinished(String type) {
				if (type != null) {
					if (type.equalsIgnoreCase("audio/mpeg")) {
						ProgressiveSource progressiveSource = new ProgressiveSource(avUrl.toString());
						SourceItem sourceItem = new SourceItem(progressiveSource);
						sourceItem.setPosterImage(courseImage,false);
						mediaSource = new SourceConfiguration();
						mediaSource.addSourceItem(sourceItem);
					} else {
						String finalURL = avUrl.toString();
						finalURL = finalURL.replace("http://", "https://");
						HLSSource hlsSource = new HLSSource(finalURL);
						SourceItem sourceItem = new SourceItem(hlsSource);
						mediaSource = new SourceConfiguration();
						mediaSource.addSourceItem(sourceItem);
					}
				} else {
					String finalURL = avUrl.toString();
					finalURL = finalURL.replace("http://", "https://");
					HLSSource hlsSource = new HLSSource(finalURL);
					SourceItem sourceItem = new SourceItem(hlsSource);
					mediaSource = new SourceConfiguration();
					mediaSource.addSourceItem(sourceItem);
				}
				buildMedia(mediaSource);
			}
		});
		// The probe always asks the https form of avUrl, while the progressive source above keeps
		// avUrl as given.
		String finalURL = avUrl.toString();
		finalURL = finalURL.replace("http://", "https://");
		getTypeTask.execute(finalURL);
	}

	/**
	 * Probes url and builds the source in a fixed order: an audio/mpeg reply with no offline URL
	 * becomes a progressive stream; any non-null offline URL becomes a progressive source from the
	 * file; everything else becomes HLS over https. It then sets the lecture's stream type and
	 * loads through buildUpdatedMedia.
	 */
	private void updateMediaSourceTask(URL url, String offlineURL)
	{
		UpdateMediaSourceTask updateTypeTask = new UpdateMediaSourceTask();
		updateTypeTask.setListener(new UpdateMediaSourceTask.UpdateMediaSourceTaskListener() {
			@Override
			public void onUpdateMediaSourceTaskListenerFinished(String type) {
				// The probe runs even when offline; it then fails, type is null, and a non-null
				// offline URL still selects the stored file.
				if (type != null && type.equalsIgnoreCase("audio/mpeg") && offlineURL == null) {
					Log.d("AUDIO", "STARTING AUDIO STREAM FROM UPDATE MEDIA SOURCE TASK");
					ProgressiveSource source = new ProgressiveSource(url.toString());
					SourceItem sourceItem = new SourceItem(source);
					mediaSource = new SourceConfiguration();
					mediaSource.addSourceItem(sourceItem);
				}
				else if(offlineURL != null)
				{
					Log.d("LOCAL URL", "STARTING LOCAL VIDEO STREAM FROM UPDATE MEDIA SOURCE TASK");
					ProgressiveSource source = new ProgressiveSource(offlineURL);
					SourceItem sourceItem = new SourceItem(source);
					mediaSource = new SourceConfiguration();
					mediaSource.addSourceItem(sourceItem);
				}
				else {
					Log.d("VIDEO", "STARTING VIDEO STREAM FROM UPDATE MEDIA SOURCE TASK");
					String finalURL = url.toString();
					finalURL = finalURL.replace("http://", "https://");
					HLSSource hlsSource = new HLSSource(finalURL);
					SourceItem sourceItem = new SourceItem(hlsSource);
					mediaSource = new SourceConfiguration();
					mediaSource.addSourceItem(sourceItem);
				}
				// Stream type follows the lecture kind and the switch: AUDIO for audio-only
				// lectures, VIDEO when video is preferred, SOUNDTRACK otherwise.
				if(isAudioOnly)
				{
					currentLecture.setStreamType(StreamType.AUDIO);
				}
				else if(isVideoPreferred)
				{
					currentLecture.setStreamType(StreamType.VIDEO);
				}
				else
				{
					currentLecture.setStreamType(StreamType.SOUNDTRACK);
				}
				buildUpdatedMedia(mediaSource);
			}
		});
		updateTypeTask.execute(url.toString());
	}

	/**
	 * True only when the lecture lacks a finished download and the device is offline; a finished
	 * download counts as playable whatever the network state.
	 */
	private boolean returnNoNetwork()
	{
		String fileRef = FileUtils.getLectureName(currentLecture);
		Download download = DownloadManagerService.getInstance().getDownloadById(fileRef);
		if (!(download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL)) {
			return !NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance());
		}
		return false;
	}

	/**
	 * Offline, it shows the mask, hides the cast button and, while playing, pauses the receiver; a
	 * downloaded lecture gets the mask hidden again, while a streamed one has its seek bars
	 * disabled. Online, it re-enables the bars and cast button and, if the mask is up, hides it
	 * and resumes a visible player that the user had not paused.
	 */
	@Override
	public void networkStateChange(boolean networkOnline)
	{
		tintControlButtons();
		if(!player.isPaused()) {
			getURIImage();
		}
		// tintControlButtons and getURIImage run first in both cases, so the previous and next
		// buttons reflect the new network state.
		if(!networkOnline)
		{
			showLoadingMask();
			mediaRouteButton.setVisibility(View.GONE);
			if(!player.isPaused()) {
				if (casty.isConnected()) {
					remoteMediaClient.pause();
				}
				String fileRef = FileUtils.getLectureName(currentLecture);
				Download download = DownloadManagerService.getInstance().getDownloadById(fileRef);
				if (download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
					hideLoadingMask();
					buffering = false;
					resetFadeControls();
				} else {
					progressBarControl.setEnabled(false);
					progressBarSmallControl.setEnabled(false);
					if(loadingMask != null && loadingLayer != null && loadingMask.getVisibility() == View.VISIBLE) {
						hideLoadingMask();
						buffering = false;
						resetFadeControls();
					}
				}
			}
		}
		else
		{
			mediaRouteButton.setVisibility(View.VISIBLE);
			progressBarSmallControl.setEnabled(true);
			progressBarControl.setEnabled(true);
			if(loadingMask != null && loadingLayer != null && loadingMask.getVisibility() == View.VISIBLE) {
				hideLoadingMask();
				if(player.isPaused() && !pausePressed && isVisible()) {
					player.play();
					updateState(true);
					OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
				}
				buffering = false;
				resetFadeControls();
			}
		}
	}

	/**
	 * Lists the player's subtitle tracks by label; choosing one passes its id to the player. The
	 * dialog is opened only from the caption button, which stays invisible.
	 */
	private void showSubtitleDialogButton() {
		final SubtitleTrack tracks[] = player.getAvailableSubtitles();
		String list[] = new String[tracks.length];
		for(int i = 0; i < list.length; i++) {
			list[i] = tracks[i].getLabel();
		}
		ArrayAdapter<String> adp = new ArrayAdapter<>(getBaseActivity(), android.R.layout.simple_list_item_1, list);
		new AlertDialog.Builder(getContext())
				.setAdapter(adp, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						player.setSubtitle(tracks[which].getId());
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Tints the previous and next buttons white or black_50 to show whether a lecture can be
	 * reached. Offline, only lectures with a finished download count; online, any unmarked lecture
	 * counts. Runs on the UI thread and may return early once next is found usable.
	 */
	private void tintControlButtons() {
		mBaseActivity.runOnUiThread(() -> {
			//No Network Connection
			if (!NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance())) {
				fforwardButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.black_50));
				rewindButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.black_50));
				// Offline, each finished download earlier than the current lecture and unmarked
				// whitens rewind, the first later one that is unmarked whitens next and ends the
				// pass, and lecture 1 always whitens rewind.
				int count = 0;
				for (int x = 0; x < currentCourse.getLectures().size(); x++) {
					String fileRef = FileUtils.getLectureName(lectureItemListener.getLectureItem(x));
					Download download = DownloadManagerService.getInstance().getDownloadById(fileRef);
					if (download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
						if (lectureItemListener.getLectureItemCount() > 0 && x < lectureNumber - 1 && !lectureItemListener.getLectureItem(x).getIsMarked()) {
							rewindButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.white));
						}
						if (lectureItemListener.getLectureItemCount() > 0 && x >= lectureNumber && !lectureItemListener.getLectureItem(x).getIsMarked()) {
							fforwardButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.white));
							return;
						}
						if (lectureNumber == 1) {
							rewindButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.white));
						}
						count = count + 1;
					} else if (download != null && download.getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
						if (x == currentCourse.getLectures().size() - 1) {
							fforwardButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.black_50));
							rewindButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.black_50));
						}
					} else {
						if (count == 0) {
							fforwardButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.black_50));
							rewindButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.black_50));
						}
					}
				}
			}
			//There is connection
			else
			{
				// Example: at position 3 with lecture index 2 marked and index 1 unmarked, index 2
				// first greys rewind and index 1 whitens it; once whitened, marked entries further
				// back leave it white. At position 0 the loop does not run and rewind keeps its
				// earlier tint.
				boolean foundFirst = false;
				//Loop to the left
				if (lecturePosition - 1 > -1) {
					for (int x = lecturePosition; x > 0; x--) {
						if (lectureItemListener.getLectureItemCount() > 0 && lectureItemListener.getLectureItem(x - 1).getIsMarked()) {
							if (!foundFirst) {
								rewindButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.black_50));
							}
						} else {
							rewindButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.white));
							foundFirst = true;
						}
					}
				}
				if (lecturePosition + 1 < currentCourse.getLectures().size()) {
					//Loop to the right
					foundFirst = false;
					for (int x = lecturePosition + 1; x < currentCourse.getLectures().size(); x++) {
						// The decrement and reassignment leave x unchanged unless next equals the
						// item count. The loop therefore checks the lectures after lecturePosition.
						x--;
						int next = x + 1;
						if (next != lectureItemListener.getLectureItemCount()) {
							x = next;
						}
						if (lectureItemListener.getLectureItemCount() > 0 && lectureItemListener.getLectureItem(x).getIsMarked()) {
							if (!foundFirst) {
								fforwardButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.black_50));
							}
						} else {
							fforwardButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.white));
							foundFirst = true;
						}
					}
				} else {
					fforwardButton.setColorFilter(ContextCompat.getColor(DraraTecApplication.getInstance(), R.color.black_50));
				}
			}
		});
	}

	/**
	 * After 100 ms, an audio course with visible controls or open settings has its poster reloaded
	 * through Fresco with a BlurPostprocessor. The old controller is passed on so the drawee can
	 * reuse it.
	 */
	private void renderPosterBlur()
	{
		new Handler().postDelayed(() ->
		{
			if(currentCourse.getMediaType().equalsIgnoreCase("AUDIO") && ((controlLayout.getVisibility() == View.VISIBLE) || settingsShowing))
			{
				BlurPostprocessor blurPostprocessor = new BlurPostprocessor(DraraTecApplication.getInstance(), 10, 4);
				ImageRequest request = ImageRequestBuilder
						.newBuilderWithSource(uri)
						.setPostprocessor(blurPostprocessor)
						.build();
				PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
						.setImageRequest(request)
						.setOldController(posterView.getController())
						.build();
				posterView.setController(controller);
			}
		},100);
	}


	/**
	 * Cancels any pending fade and, for courses that are not audio, schedules a new one 5000 ms
	 * ahead; audio courses keep their controls on screen.
	 */
	private void resetFadeControls() {
		if(fadehandler != null)
		{
			fadehandler.removeCallbacksAndMessages(null);
		}
		if(currentCourse != null) {
			if (!currentCourse.getMediaType().equalsIgnoreCase("AUDIO")) {
				fadeControls(5000, false);
			}
		}
	}

	/**
	 * Tablet landscape sizing: sw600 tablets get the small button images and text, others the big
	 * ones, with larger padding and seek bar margins on sw720 and sw800. The play image follows
	 * the player state.
	 */
	private void adjustControlsLandscape()
	{
		if(loadingLayer.getVisibility() == View.VISIBLE) {
			playPauseSmallButton.setAlpha(.2f);
		}
		if(mBaseActivity.isSw600())
		{
			if(!player.isPaused())
			{
				playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
						R.drawable.btn_pause_up_small));
			}
			else if(player.isPaused() || player.isStalled())
			{
				// A paused or stalled player while offline keeps its current image; online it
				// shows resume after some progress and play at 0.
				if(NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance()))
				{
					if(progress > 0)
					{
						playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
								R.drawable.btn_resume_up_small));
					}
					else
					{
						playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
								R.drawable.btn_play_up_small));
					}
				}
			}
			doneButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
					R.drawable.btn_done));
			mediaRouteButton.getLayoutParams().height = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),70);
			skipAheadButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
					R.drawable.btn_skip_ahead));
			skipBackButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
					R.drawable.btn_skip_back));
			fforwardButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
					R.drawable.btn_fforward));
			rewindButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
					R.drawable.btn_rewind));
			skipAheadText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12f);
			skipBackText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12f);
			skipAheadText.setPadding(0,10,0,0);
			skipBackText.setPadding(0,10,0,0);
		}
		else
		{
			if(!player.isPaused())
			{
				playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
						R.drawable.btn_pause_up_big));
			}
			else if(player.isPaused() || player.isStalled())
			{
				if(NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance()))
				{
					if(progress > 0)
					{
						playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
								R.drawable.btn_resume_up_big));
					}
					else
					{
						playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
								R.drawable.btn_play_up_big));
					}
				}
			}
			doneButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
					R.drawable.btn_done));
			mediaRouteButton.getLayoutParams().height = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),90);
			skipAheadButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
					R.drawable.btn_skip_ahead_big));
			skipBackButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
					R.drawable.btn_skip_back_big));
			fforwardButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
					R.drawable.btn_fforward_big));
			rewindButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
					R.drawable.btn_rewind_big));
			skipAheadText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18f);
			skipBackText.setTextSize(TypedValue.COMPLEX_UNIT_SP,18f);
			if(mBaseActivity.isSw800() || mBaseActivity.isSw720())
			{
				skipBackText.setPadding(0,25,0,0);
				skipAheadText.setPadding(0,25,0,0);
				((ViewGroup.MarginLayoutParams)progressBarSmallControl.getLayoutParams()).leftMargin = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),70);
				((ViewGroup.MarginLayoutParams)progressBarSmallControl.getLayoutParams()).rightMargin = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),70);
			}
			else {
				skipBackText.setPadding(0, 20, 0, 0);
				skipAheadText.setPadding(0, 20, 0, 0);
			}
		}

	}

	/**
	 * Tablet portrait sizing: the done button is small on sw600 and sw720 and big otherwise, while
	 * the skip, rewind and forward buttons always use their normal images.
	 */
	private void adjustControlsPortrait()
	{
		if(mBaseActivity.isSw600() || mBaseActivity.isSw720())
		{
			doneButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
					R.drawable.btn_done));
		}
		else
		{
			doneButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
					R.drawable.btn_done_big));
		}
		skipAheadText.setPadding(0,15,0,0);
		skipAheadText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12f);
		skipBackText.setPadding(0,15,0,0);
		skipBackText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12f);
		mediaRouteButton.getLayoutParams().height = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),70);
		skipAheadButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
				R.drawable.btn_skip_ahead));
		skipBackButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
				R.drawable.btn_skip_back));
		fforwardButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
				R.drawable.btn_fforward));
		rewindButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
				R.drawable.btn_rewind));
	}

	/**
	 * For an SD card download, unmounting, bad removal, removal or eject shows a toast, stops
	 * listening for storage events and closes through the done button, so all of its cleanup runs.
	 * Internal downloads and streams ignore these events.
	 */
	@Override
	public void mediaMountEvent(Intent intent)
	{
		if(downloadItem != null)
		{
			if(downloadItem.getSaveInSDCard()) {
				if (intent != null)
				{
					switch (intent.getAction()) {
						case Intent.ACTION_MEDIA_UNMOUNTED:
						case Intent.ACTION_MEDIA_BAD_REMOVAL:
						case Intent.ACTION_MEDIA_REMOVED:
						case Intent.ACTION_MEDIA_EJECT:
							mBaseActivity.runOnUiThread(() -> Tools.showCustomToast(mBaseActivity, getString(R.string.video_audio_no_video_stored_sd_card)));
							mBaseActivity.unRegisterSDCardListener();
							doneButton.performClick();
							break;
					}

				}
			}
		}
	}

	/**
	 * Switches the player to another lecture: resets completion, re-registers the command
	 * receiver, copies title, number, progress and duration from the lecture, then loads a usable
	 * stored file or the stream. A streaming URL using http becomes its https form with
	 * ?manifest=m3u appended.
	 */
	private void updateLecture(Lecture lecture)
	{
		currentLecture = lecture;
		lectureComplete = false;
		if(casty.isConnected())
		{
			remoteMediaClient.removeProgressListener(this);
		}
		getURIImage();
		registerPlayerBC();
		lectureTitle = currentLecture.getTitle();
		lectureNumber = currentLecture.getNumber();
		lecturePosition = lectureNumber - 1; // the index follows the lecture, as rewind and fast-forward reckon it
		progress = currentLecture.getProgress();
		duration = currentLecture.getDuration();
		// A malformed URL leaves url null, and every loading branch below then skips the load.
		URL url = null;
		String finalURL = currentLecture.getStreamingURL();
		finalURL = finalURL.replace("http://", "https://");
		finalURL = finalURL + "?manifest=m3u";
		try {
			url = new URL(finalURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		avUrl = url;
		videoUrl = url;
		String fileRef = FileUtils.getLectureName(currentLecture);
		downloadItem = null;
		downloadItem = DownloadManagerService.getInstance().getDownloadById(fileRef);
		if(downloadItem != null)
		{
			//Download not finished yet: stream the lecture
			if(downloadItem.getStatus() == 2 || downloadItem.getStatus() == 4 || downloadItem.getStatus() == 1 || downloadItem.getStatus() == 32 || downloadItem.getStatus() == 64 || downloadItem.getStatus() == 16)
			{
				if(url != null)
				{
					showLoadingMask();
					updateMediaSourceTask(url, null);
				}
			}
			else {
				if (downloadItem.getSaveInSDCard())
				{
					// Offline, an SD card file must exist, or the player closes with a toast.
					// Online, the file URL is passed without checking, and updateMediaSourceTask
					// prefers it over the stream.
					if(!NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance()))
					{
						String uri = downloadItem.getFileUri();
						boolean externalFileExists = new File(uri).exists();
						if(externalFileExists) {
							if (url != null)
							{
								String stringUrl = "file://" + downloadItem.getFileUri();
								showLoadingMask();
								updateMediaSourceTask(url, stringUrl);
							}
						}
						else
						{
							mBaseActivity.runOnUiThread(() -> Tools.showCustomToast(mBaseActivity, getString(R.string.video_audio_no_video_stored_sd_card)));
							mBaseActivity.unRegisterSDCardListener();
							closeActivity(-1);
						}
					}
					else if(url != null)
					{
						String stringUrl = "file://" + downloadItem.getFileUri();
						showLoadingMask();
						updateMediaSourceTask(url, stringUrl);
					}
				}
				else  if(url != null)
				{
					String stringUrl = "file://" + downloadItem.getFileUri();
					showLoadingMask();
					updateMediaSourceTask(url, stringUrl);
				}
			}
		}
		else if(url != null)
		{
			showLoadingMask();
			updateMediaSourceTask(url, null);
		}
	}

	/**
	 * Only changes button images: true shows pause images and restarts the fade timer when the
	 * controls are visible; false shows resume when progress is above 0 and play at 0. Tablet
	 * landscape picks small or big images by width class. On false it also sends a stop event if
	 * the local or cast player still reports playing.
	 */
	private void updateState(boolean play)
	{
		final int currentOrientation = getResources().getConfiguration().orientation;
	
		if(play)
		{
			playPauseButton
					.setBackground(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
							R.drawable.btn_pause_up));
			if(mBaseActivity.isTablet() && currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				if(mBaseActivity.isSw600())
				{
					playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
							R.drawable.btn_pause_up_small));
				}
				else
				{
					playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
							R.drawable.btn_pause_up_big));
				}

			}
			else
			{
				playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
						R.drawable.btn_pause_up_small));
			}

			if(controlLayout.getVisibility() == View.VISIBLE) {
				resetFadeControls();
			}
			mIsPlayerStart = true;
		} else {
			if(progress > 0) {
				playPauseButton
						.setBackground(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
								R.drawable.btn_resume_up));
				if(mBaseActivity.isTablet() && currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					if(mBaseActivity.isSw600())
					{
						playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
								R.drawable.btn_resume_up_small));
					}
					else
					{
						playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
								R.drawable.btn_resume_up_big));
					}
				}
				else
				{
					playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
							R.drawable.btn_resume_up_small));
				}
			}
			else
			{
				playPauseButton
						.setBackground(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
								R.drawable.btn_play_up));
				if(mBaseActivity.isTablet() && currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
							R.drawable.btn_play_up_big));

				}
				else
				{
					playPauseSmallButton.setImageDrawable(ContextCompat.getDrawable(DraraTecApplication.getInstance(),
							R.drawable.btn_play_up_small));
				}
			}
			if(player.isPlaying() || casty.isConnected() && casty.getPlayer().isPlaying()) {
				OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, currentLecture);
			}
		}
	}

	/**
	 * Posts fadeRunnable after delay milliseconds, except for audio courses. While casting it runs
	 * only with override set, as the settings button does, so a cast session normally keeps its
	 * controls.
	 */
	private void fadeControls(long delay, boolean override) {
		if(!casty.isConnected() || override) {
			if (currentCourse != null) {
				if (!currentCourse.getMediaType().equalsIgnoreCase("AUDIO")) {
					fadehandler = new Handler();
					fadehandler.removeCallbacksAndMessages(null);
					fadehandler.postDelayed(fadeRunnable, delay);
				}
			}
		}
	}

	/**
	 * Fades the control layer in when hidden, applies tablet sizing for the orientation, restarts
	 * the fade timer while the local player runs and updates the audio poster. The big play button
	 * is faded in only in portrait.
	 */
	private void showControls() {
		if(controlLayout.getVisibility() != View.VISIBLE) {
			controlLayout.animate().alpha(1f)
					.setDuration(300)
					.setListener(new AnimatorListenerAdapter() {
						@Override public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							controlLayout.setVisibility(View.VISIBLE);
						}
					});

			final int currentOrientation = getResources().getConfiguration().orientation;
			if(currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				playPauseButton.animate().alpha(1f)
						.setDuration(300)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								playPauseButton.setVisibility(View.VISIBLE);
								if(loadingLayer.getVisibility() == View.VISIBLE) {
									playPauseButton.setAlpha(.2f);
								}
							}
						});
				if(mBaseActivity.isTablet()) {
					adjustControlsPortrait();
				}
			}
			else if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
                if(mBaseActivity.isTablet()) {
                    adjustControlsLandscape();
                }
			}

			if (!player.isPaused()) {
				resetFadeControls();
			}
			// The poster check runs before the 300 ms animation ends, while the layer still
			// reports not VISIBLE, so an audio course gets the blurred poster here.
			if (currentCourse.getMediaType().equalsIgnoreCase("AUDIO")) {
				if (controlLayout.getVisibility() != View.VISIBLE) {
					BlurPostprocessor blurPostprocessor = new BlurPostprocessor(DraraTecApplication.getInstance(), 10, 4);
					ImageRequest request = ImageRequestBuilder
							.newBuilderWithSource(uri)
							.setPostprocessor(blurPostprocessor)
							.build();
					PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
							.setImageRequest(request)
							.setOldController(posterView.getController())
							.build();
					posterView.setController(controller);
				} else {
					posterView.setImageURI(uri);
				}
			}
		}
	}

	/**
	 * Formats seconds as minutes and seconds within the hour. Example: 3725 gives "02:05", since %
	 * 3600 drops the hour before the minutes are taken.
	 */
	private String formatSeconds(int progress) {
		return String.format(Locale.US,"%02d:%02d", progress % 3600 / 60, progress % 60);
	}

	/**
	 * Any user interaction reported by CourseActivity brings hidden controls back.
	 */
	@Override
	public void onUserInteraction() {
		if(controlLayout.getVisibility() != View.VISIBLE) {
			showControls();
		}
	}

	/**
	 * Looks the fragment up by its class name tag, so it has to be added under that tag; a missing
	 * tag or a hidden fragment reads as not visible.
	 */
	private boolean fragmentIsVisible() {
		AVPlayerFragment frag = (AVPlayerFragment) mBaseActivity.getSupportFragmentManager().findFragmentByTag(AVPlayerFragment.class.getName());
		return frag != null && frag.isVisible();
	}

	/**
	 * When visible, resumes the player view, requests audio focus again, leaves settings mode and
	 * refreshes the skip labels, which settings may have changed. Local playback restarts unless
	 * the user paused or offline buffering holds it; a play event is sent only if onPause had
	 * paused it. The fragment is always registered as the activity's current fragment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Casty is read again from the activity because the retained fragment can outlive the
		// activity instance it first read it from.
		casty = ((CourseActivity)mBaseActivity).casty;
		if(fragmentIsVisible()) {
			playerView.onResume();
			resetFadeControls();
			if (audioManager != null)
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
					AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes).setOnAudioFocusChangeListener(this).setWillPauseWhenDucked(true).build();
					audioManager.requestAudioFocus(request);
				}
				else {
					audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				}
			}
			settingsShowing = false;
			renderPosterBlur();
			if(playerView != null)
			{
				// Same label rule as in onCreateView: index 5 shows the custom seconds.
				if(playbackPreferences.getSkipAheadTime() == 5)
				{
					skipAheadText.setText(playbackPreferences.getCustomSkipAheadTime() + "");
				}
				else
				{
					skipAheadText.setText(times[playbackPreferences.getSkipAheadTime()]);
				}
				if(playbackPreferences.getSkipBackTime() == 5)
				{
					skipBackText.setText(playbackPreferences.getCustomSkipBackTime() + "");
				}
				else
				{
					skipBackText.setText(times[playbackPreferences.getSkipBackTime()]);
				}
				if ((player.isPaused() || player.isStalled()) && controlLayout.getVisibility() != View.VISIBLE)
				{
					showControls();
				}
				// The notification is cancelled and then posted again in its playing form.
				if (casty.isConnected() == false && !pausePressed && !buffering)
				{
					if (notificationManager != null)
					{
						notificationManager.cancel(777);
					}
					player.play();
					if (activityPaused)
					{
						OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
					}
					updateState(true);
					activityPaused = false;
					showNotification(mLectureBitmap, false);
				}
			}
		}
		mBaseActivity.setCurrentFragment(this);
	}

	/**
	 * Pauses only a local video course with video preferred, outside settings; the paused
	 * notification is shown when the fragment is visible. Audio courses, audio preference and cast
	 * sessions are not paused here.
	 */
	@Override
	public void onPause()
	{
		if(currentCourse != null)
		{
			if(isVideoPreferred)
			{
				if(currentCourse.getMediaType().equalsIgnoreCase("VIDEO") && !settingsShowing)
				{
                    if(!casty.isConnected())
                    {
                        updateState(false);
                        playerView.onPause();
                        player.pause();
                        activityPaused = true;
                        if(isVisible()) {
                            showNotification(mLectureBitmap, true);
                        }
                    }
				}
			}
		}
		super.onPause();
	}

	/**
	 * Releases the receivers, lifecycle callbacks, player view and audio focus. The steps share
	 * one try block, so an exception in one skips the ones after it; super.onDestroy runs in every
	 * case.
	 */
	@Override
	public void onDestroy() {
	    try
        {
			unRegisterPlayerBC();
			updateState(false);
			OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_CLOSE, currentLecture);
            DraraTecApplication.getInstance().unregisterActivityLifecycleCallbacks(mCallbacks);

            DraraTecApplication.getInstance().unregisterReceiver(headphoneReceiver);
            playerView.onDestroy();
            audioManager.abandonAudioFocus(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
		super.onDestroy();
	}

	/**
	 * Mirrors the orientation layout in onCreateView for the retained views. Afterwards a running
	 * player fades the controls at once, and an audio course shows a blurred or plain poster
	 * depending on whether the controls are visible.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((ViewGroup.MarginLayoutParams) posterContainerLayout.getLayoutParams()).topMargin = 0;
			((ViewGroup.MarginLayoutParams) playpauseContainerLayout.getLayoutParams()).topMargin = 0;
			posterView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			closedCaptionContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			placeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			topControlsLayout.getLayoutParams().height = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),45f);
			bottomControlsLayout.getLayoutParams().height = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),65f);
			playPauseSmallButtonLayout.setVisibility(View.VISIBLE);
			playPauseSmallButton.setVisibility(View.VISIBLE);
			playPauseButton.setVisibility(View.GONE);
			progressBarControl.setVisibility(View.INVISIBLE);
			progressBarSmallControl.setVisibility(View.VISIBLE);
			if(mBaseActivity.isTablet())
			{
			    adjustControlsLandscape();
			}
			bottomControlsLayout.setWeightSum(5);
			((RelativeLayout.LayoutParams)bottomControlsLayout.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)progressControlsLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)progressControlsLayout.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
			((RelativeLayout.LayoutParams)bottomControlsLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.progress_player_controls);
			((RelativeLayout.LayoutParams)bottomControlsLayout.getLayoutParams()).bottomMargin = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),30f);
			((RelativeLayout.LayoutParams)playerTitleDisplay.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
			((RelativeLayout.LayoutParams)playerTitleDisplay.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.bottom_player_controls);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
			if(currentCourse.getMediaType().equalsIgnoreCase("AUDIO")) {
				posterView.setImageURI(uri);
			}
            if(!mBaseActivity.isTablet()) {
                ((ViewGroup.MarginLayoutParams) posterContainerLayout.getLayoutParams()).topMargin = (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 100f);
                ((ViewGroup.MarginLayoutParams) playpauseContainerLayout.getLayoutParams()).topMargin = (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 100f);
				posterView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 280f), Gravity.CENTER));
				playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 280f), Gravity.CENTER));
				closedCaptionContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 280f), Gravity.CENTER));
				placeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 280f), Gravity.CENTER));
            }
            else if (mBaseActivity.isTablet())
            {
                DisplayMetrics metrics = new DisplayMetrics();
				mBaseActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                float dp = UIUtil.pxToDp(DraraTecApplication.getInstance(),metrics.heightPixels);
                if(mBaseActivity.isSw600())
                {
                    ((ViewGroup.MarginLayoutParams) posterContainerLayout.getLayoutParams()).topMargin = (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), dp / 5);
                    ((ViewGroup.MarginLayoutParams) playpauseContainerLayout.getLayoutParams()).topMargin = (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), dp / 5);
					posterView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 360f), Gravity.CENTER));
					playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 360f), Gravity.CENTER));
					closedCaptionContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 360f), Gravity.CENTER));
					placeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 360f), Gravity.CENTER));
                }
                else
                {
                    ((ViewGroup.MarginLayoutParams) posterContainerLayout.getLayoutParams()).topMargin = (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), dp / 4);
                    ((ViewGroup.MarginLayoutParams) playpauseContainerLayout.getLayoutParams()).topMargin = (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), dp / 4);
					posterView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 460f), Gravity.CENTER));
					playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 460f), Gravity.CENTER));
					closedCaptionContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 460f), Gravity.CENTER));
					placeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) UIUtil.dpToPx(DraraTecApplication.getInstance(), 460f), Gravity.CENTER));
                }
                adjustControlsPortrait();
            }
			topControlsLayout.getLayoutParams().height = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),50f);
			bottomControlsLayout.getLayoutParams().height = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),75f);
			// In portrait the big play button returns when paused outside settings or for any
			// audio playback; a playing video keeps it hidden until the controls come back.
			if((player.isPaused() && !settingsShowing) || currentCourse.getMediaType().equalsIgnoreCase("AUDIO") || isAudioOnly || !isVideoPreferred)
			{
				playPauseButton.setVisibility(View.VISIBLE);
			}
			playPauseSmallButtonLayout.setVisibility(View.GONE);
			playPauseSmallButton.setVisibility(View.GONE);
			bottomControlsLayout.setWeightSum(4);
			progressBarSmallControl.setVisibility(View.INVISIBLE);
			progressBarControl.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams)progressControlsLayout.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)bottomControlsLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout.LayoutParams)bottomControlsLayout.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
			((RelativeLayout.LayoutParams)bottomControlsLayout.getLayoutParams()).bottomMargin = (int)UIUtil.dpToPx(DraraTecApplication.getInstance(),5f);
			((RelativeLayout.LayoutParams)progressControlsLayout.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.bottom_player_controls);
			((RelativeLayout.LayoutParams)playerTitleDisplay.getLayoutParams()).removeRule(RelativeLayout.ABOVE);
			((RelativeLayout.LayoutParams)playerTitleDisplay.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.progress_player_controls);
		}
		if(mBaseActivity.isTablet()) {
			if(mBaseActivity.isSw600())
			{
				durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				lectureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				courseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			else if(mBaseActivity.isSw800() || mBaseActivity.isSw720())
			{
				durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				lectureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				courseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			}
			else
			{
				durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				lectureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
				courseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			}
		}
		else if(!mBaseActivity.isTablet())
		{
			durationTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			lectureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			courseText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
		// fadeControls checks cast state and media type itself, so audio courses and cast sessions
		// are left alone.
		if(!player.isPaused()) {
			fadeControls(0, false);
		}
		if (currentCourse.getMediaType().equalsIgnoreCase("AUDIO"))
		{
			if (controlLayout.getVisibility() == View.VISIBLE)
			{
				BlurPostprocessor blurPostprocessor = new BlurPostprocessor(DraraTecApplication.getInstance(), 10, 4);
				ImageRequest request = ImageRequestBuilder
						.newBuilderWithSource(uri)
						.setPostprocessor(blurPostprocessor)
						.build();
				PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
						.setImageRequest(request)
						.setOldController(posterView.getController())
						.build();
				posterView.setController(controller);
			} else {
				posterView.setImageURI(uri);
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Leaves the player. playedSeconds -1 reports the current progress; any other value is reported
	 * as the played seconds. The fragment is hidden, not removed.
	 */
	private void closeActivity(int playedSeconds) {
		// Stops cast media and clears the notification before reporting. Timing is reported only
		// if playback ever started, using the current progress for -1 and the given seconds
		// otherwise.
		if (casty.isConnected()) {
			casty.getPlayer().pause();
			remoteMediaClient.stop();
		}
		if (notificationManager != null)
		{
			notificationManager.cancel(777);
		}
		// playerView is checked because closeActivity can be reached before onCreateView has set
		// it.
		if(playerView != null && mIsPlayerStart) {
			if (playedSeconds == -1) {
				lectureItemListener.onPlayerTiming(progress, true);
			} else {
				lectureItemListener.onPlayerTiming(playedSeconds, true);
			}
		}
		lectureItemListener.refreshLectureList();
		// Orientation is locked again for the course screen: sensor landscape on tablets and
		// portrait on phones.
		if(mBaseActivity.isTablet()) {
			mBaseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else
		{
			mBaseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		mBaseActivity.getBaseContext().stopService(notificationService);
		unRegisterPlayerBC();
		OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_CLOSE, currentLecture);
		DraraTecApplication.getInstance().unregisterActivityLifecycleCallbacks(mCallbacks);
		playerView.onDestroy();
		audioManager.abandonAudioFocus(this);
		pausePressed = false;

		FragmentManager fm = mBaseActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		ft.hide(this);
		// commitAllowingStateLoss lets the hide go through even after the activity has saved its
		// state, for example when closing is triggered from the notification.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Any exception while building the soundtrack URL leaves audioUrl null.
	 */
	private void setAudioUrl()
	{
		try
		{
			audioUrl = new URL(getAudioSoundtrackURL());
		}
		catch (Exception e)
		{
			audioUrl = null;
		}
	}
	/**
	 * Uses the raw streaming URL, without the https rewrite and ?manifest=m3u suffix that
	 * updateLecture adds; any exception leaves videoUrl null.
	 */
	private void setVideoUrl()
	{
		try
		{
			videoUrl = new URL(currentLecture.getStreamingURL());
		}
		catch (Exception e)
		{
			videoUrl = null;
		}
	}
	/**
	 * Video when preferred; otherwise the soundtrack if it was built, falling back to video when
	 * audioUrl is null.
	 */
	private void setDesiredAVUrl()
	{

		if(isVideoPreferred)
		{
			avUrl = videoUrl;
		}
		else if(audioUrl !=null)
		{
			avUrl = audioUrl;
		}
		else
		{
			avUrl = videoUrl;
		}
	}

	private void setCourseImage()
	{
		// the uri of onCreate, null for a course without an image, which Glide shows as none
		RequestBuilder<Drawable> requestBuilder = Glide.with(getContext())
				.load(uri)
                .centerCrop();
		requestBuilder.into(posterView);
	}

	/**
	 * Every loss, including transient and duckable ones, pauses the visible player, and selfPaused
	 * records whether it was running. On a gain, after 2000 ms, playback resumes only if a loss
	 * had paused it, then selfPaused is reset.
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
	    switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
				// The command receiver is registered again after the delay even when nothing
				// resumes, so notification taps keep working.
				new Handler().postDelayed(() -> {
					if (player.isPaused() && !selfPaused)
					{
						player.play();
						updateState(true);
						showNotification(mLectureBitmap, false);
					}
					registerPlayerBC();
					selfPaused = true;
				},2000);
                break;
            // Loss handling runs only while fragmentIsVisible finds this fragment visible; a
            // hidden player ignores focus changes.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if(fragmentIsVisible()) {
                    if (!player.isPaused()) {
                        selfPaused = false;
                    }
                    updateState(false);
                    player.pause();
                    showNotification(mLectureBitmap, true);
                    registerPlayerBC();
                    showControls();
                }
                break;
        }
	}

	/**
	 * Back press from CourseActivity, handled exactly like the done button.
	 */
	@Override
	public void onClick() {
		doneButton.performClick();
	}

	/**
	 * Loads the source and applies the preferred rate locally; while casting it casts the lecture
	 * instead. Autoplay is off, so local playback starts in the ready listener.
	 */
	private void buildMedia(final SourceConfiguration updatedMediaSource)
	{
		player.load(updatedMediaSource);
		if (!casty.isConnected()) {
			if (playbackPreferences.getPlaybackRate() == 6)
			{
				player.setPlaybackSpeed((float) playbackPreferences.getCustomPlaybackRate());
			}
			else
			{
				player.setPlaybackSpeed(Float.parseFloat(rates[playbackPreferences.getPlaybackRate()]));
			}
		} else{
			castLecture();
		}
		tintControlButtons();
	}

	/**
	 * Restarts a finished lecture at 0 before loading. Example: progress 1800 of an 1800 second
	 * lecture becomes 0. The seek bars get the new duration and position and the title is updated;
	 * while casting, the progress listener is attached again before the lecture is cast.
	 */
	private void buildUpdatedMedia(final SourceConfiguration updatedMediaSource)
	{
		if (progress >= currentLecture.getDuration()) {
			progress = 0;
			currentLecture.setProgress(0);
		}
		getBaseActivity().runOnUiThread(() -> {
			progressBarControl.setProgress(progress);
			progressBarSmallControl.setProgress(progress);
			progressBarControl.setMax(duration);
			progressBarSmallControl.setMax(duration);
			lectureText.setText(String.format(Locale.US,"%d. %s", lectureNumber,
					lectureTitle));
		});
		player.load(updatedMediaSource);
		if (!casty.isConnected()) {
			if (playbackPreferences.getPlaybackRate() == 6)
			{
				player.setPlaybackSpeed((float) playbackPreferences.getCustomPlaybackRate());
			}
			else
			{
				player.setPlaybackSpeed(Float.parseFloat(rates[playbackPreferences.getPlaybackRate()]));
			}
		} else {
			remoteMediaClient.addProgressListener(this, 1000);
			castLecture();
		}
		tintControlButtons();
	}

	/**
	 * Marks the lecture finished and moves on. It closes the player when this was the last
	 * lecture, or when the next one is the last and marked; otherwise it opens the first unmarked,
	 * playable lecture after it. Example: lecturePosition 4 of 10 tries indexes 5 to 9.
	 */
	private void onCompleteLecture()
	{
		// lecturePosition is the 0-based index of the current lecture; +1 is the next lecture.
		int current = lecturePosition;
		current += 1;
		if (currentLecture == null) {
			return;
		}
		OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_COMPLETE, currentLecture);
        OmnitureTracking.getInstance().trackLectureCompleteEvent(OmnitureEvents.LECTURE_COMPLETE_CHECKED_EVENT, null, currentLecture);
		// The finished lecture is marked with its full duration, whether a next one plays or not.
		lectureItemListener.setCurrentLectureItem(lectureNumber - 1);
		lectureItemListener.onUpdateLectureComplete(currentLecture.getDuration(), true);

        // current equals the list size only after the last lecture, for example lecturePosition 9
        // of 10 gives 10.
        if (current >= currentCourse.getLectures().size()) {
			OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, currentLecture);
			OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_CLOSE, null);

			if (casty.isConnected()) {
				casty.getPlayer().pause();
				remoteMediaClient.stop();
				remoteMediaClient.removeProgressListener(this);
			} else {
				player.pause();
			}
			audioManager.abandonAudioFocus(this);
			closeActivity(currentLecture.getDuration());
		} else if (current < currentCourse.getLectures().size()) {
			//Last lecture is marked: close the player
			if (current == currentCourse.getLectures().size() - 1 && lectureItemListener.getLectureItem(current).getIsMarked())
            {
                OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_STOP, currentLecture);
                OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_CLOSE, null);
				if (casty.isConnected()) {
					if (casty.getPlayer().isPlaying()) {
						casty.getPlayer().pause();
					}
					if(remoteMediaClient != null)
					{
                        remoteMediaClient.stop();
                        remoteMediaClient.removeProgressListener(this);
                    }
				} else {
					player.pause();
				}
                audioManager.abandonAudioFocus(this);
                closeActivity(currentLecture.getDuration());
				return;
            }
			// Advance to the next unmarked, playable lecture
			for (int x = 0; x < currentCourse.getLectures().size(); x++) {
				if (x >= current) {
					String fileRef = FileUtils.getLectureName(lectureItemListener.getLectureItem(x));
					if (!lectureItemListener.getLectureItem(x).getIsMarked()) {
						boolean online = NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance());
						Download download = DownloadManagerService.getInstance().getDownloadById(fileRef);
						if (online || download != null && download.getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
							if (!casty.isConnected()) {
								player.pause();
							} else {
								if (casty.getPlayer().isPlaying()) {
									casty.getPlayer().pause();
								}
								if(remoteMediaClient != null)
								{
									remoteMediaClient.stop();
									remoteMediaClient.removeProgressListener(this);
								}
							}
							currentLecture = null;
							Lecture lecture = lectureItemListener.getLectureItem(x);
							setAudioUrl();
							lectureItemListener.setCurrentLectureItem(x);
							if(isAudioOnly)
							{

								lecture.setStreamType(StreamType.AUDIO);
							}
							updateLecture(lecture);
							return;
						}
					}
					// Reaching the last index without a playable lecture closes the player with
					// the finished lecture's duration.
					if(x >= currentCourse.getLectures().size() - 1) {
						closeActivity(currentLecture.getDuration());
					}
				}
			}
		}
	}

	/**
	 * Builds Cast media info for the current lecture and starts it at the saved position and
	 * preferred rate. Video preference or an audio-only lecture casts the stream URL with
	 * ?manifest=none; otherwise the soundtrack URL. The cover image URL is the course image with
	 * "course-art" replaced by "course-cover".
	 */
	private void castLecture()
	{
		if(loadingMask != null && loadingLayer != null) {
			showLoadingMask();
		}
		CastyPlayer castyPlayer = casty.getPlayer();
		String streamUrl;
		// an audio course has no soundtrack: its own stream is cast
		if(isVideoPreferred || isAudioOnly) {
			streamUrl = currentLecture.getStreamingURL();
			streamUrl = streamUrl + "?manifest=none";
		}
		else
		{
			streamUrl = audioUrl.toString();
		}
		Spanned titleText;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			titleText = Html.fromHtml(currentLecture.getTitle(), Html.FROM_HTML_MODE_LEGACY);
		} else {
			titleText = Html.fromHtml(currentLecture.getTitle());
		}
		MediaMetadata castMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
		castMetadata.putString(MediaMetadata.KEY_TITLE, currentLecture.getNumber() + ". " + titleText.toString());
		castMetadata.putString(MediaMetadata.KEY_SUBTITLE, currentCourse.getTitle());
		if(this.courseImage != null) {
			String coverImage = this.courseImage.replace("course-art", "course-cover");
			castMetadata.addImage(new WebImage(Uri.parse(coverImage)));
		}
		currentCourse.getMediaType().equals("Audio");
		// Positions go to Cast in milliseconds. Progress within one second of the end restarts at
		// 0; for example 1799 of 1800 gives 0.
		long currentPosition = (currentLecture.getProgress() * 1000);
		long duration = (currentLecture.getDuration() * 1000);

		if(currentPosition == duration)
		{
			currentPosition = 0;
		}
		if(currentLecture.getProgress() >= currentLecture.getDuration() - 1)
		{
			currentPosition = 0;
		}
		// The content type follows isVideoPreferred only, so an audio-only lecture is sent with
		// the audio content type.
		MediaInfo mediaInfo = new MediaInfo.Builder(streamUrl)
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setMetadata(castMetadata)
				.setContentType(mBaseActivity.getString(isVideoPreferred ? R.string.content_type_mp4 : R.string.content_type_audio))
				.build();

		if(loadingMask != null && loadingLayer != null) {
			hideLoadingMask();
		}

		if(playbackPreferences.getPlaybackRate() == 6)
		{
			castyPlayer.loadMediaAndPlay(mediaInfo, true, currentPosition, playbackPreferences.getCustomPlaybackRate());
		}
		else
		{
			castyPlayer.loadMediaAndPlay(mediaInfo, true, currentPosition, Double.parseDouble(rates[playbackPreferences.getPlaybackRate()]));
		}
		// The seek bars and local player get the same second back, so a later disconnect resumes
		// near where the receiver started.
		final long seek = currentPosition;
		getBaseActivity().runOnUiThread(() -> {
			progressBarControl.setProgress((int)seek / 1000);
			progressBarSmallControl.setProgress((int)seek / 1000);
			progressTextView.setText(StringUtil.timerDurationSetter((int) seek / 1000));
			player.seek(seek / 1000D);
		});
	}
	/**
	 * Same media info and position rules as castLecture, but the URL depends only on
	 * isVideoPreferred, and the seek bars and local player are left alone.
	 */
	private void switchCastStream()
	{
		if(loadingMask != null && loadingLayer != null) {
			showLoadingMask();
		}
		CastyPlayer castyPlayer = casty.getPlayer();
		String streamUrl;
		if(isVideoPreferred) {
			streamUrl = currentLecture.getStreamingURL();
			streamUrl = streamUrl + "?manifest=none";
		}
		else
		{
			streamUrl = audioUrl.toString();
		}
		Spanned titleText;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			titleText = Html.fromHtml(currentLecture.getTitle(), Html.FROM_HTML_MODE_LEGACY);
		} else {
			titleText = Html.fromHtml(currentLecture.getTitle());
		}
		MediaMetadata castMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
		castMetadata.putString(MediaMetadata.KEY_TITLE, currentLecture.getNumber() + ". " + titleText.toString());
		castMetadata.putString(MediaMetadata.KEY_SUBTITLE, currentCourse.getTitle());
        if(this.courseImage != null) {
            String coverImage = this.courseImage.replace("course-art", "course-cover");
            castMetadata.addImage(new WebImage(Uri.parse(coverImage)));
        }

		long currentPosition = (currentLecture.getProgress() * 1000);
		long duration = (currentLecture.getDuration() * 1000);
		if(currentPosition == duration)
		{
			currentPosition = 0;
		}
		if(currentLecture.getProgress() >= currentLecture.getDuration() - 1)
		{
			currentPosition = 0;
		}
		MediaInfo mediaInfo = new MediaInfo.Builder(streamUrl)
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setMetadata(castMetadata)
				.setContentType(mBaseActivity.getString(isVideoPreferred ? R.string.content_type_mp4 : R.string.content_type_audio))
				.build();

		if(loadingMask != null && loadingLayer != null) {
			hideLoadingMask();
		}
		if(playbackPreferences.getPlaybackRate() == 6)
		{
			castyPlayer.loadMediaAndPlay(mediaInfo, true, currentPosition, playbackPreferences.getCustomPlaybackRate());
		}
		else
		{
			castyPlayer.loadMediaAndPlay(mediaInfo, true, currentPosition, Double.parseDouble(rates[playbackPreferences.getPlaybackRate()]));
		}
	}

	/**
	 * Turns notification broadcasts into the same actions as the on-screen buttons. It unregisters
	 * itself first and registers again only in the branches that need it, so PREV and NEXT leave
	 * it unregistered until updateLecture registers it. Play clicks go to the button the current
	 * orientation shows; any other orientation clicks neither.
	 */
	private class PlayerCommandHandler extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		    // Unregistering first keeps a button click that itself calls registerPlayerBC from
		    // finding a receiver already registered.
		    unRegisterPlayerBC();
			int currentOrientation = getResources().getConfiguration().orientation;
			switch (intent.getAction()) {
				case "com.draratec.TGCviewer.accedoDev.common.PLAYER.PAUSE":
					if (casty.isConnected()) {
						if (casty.getPlayer().isPlaying()) {
							updateState(false);
							casty.getPlayer().pause();
                            showNotification(mLectureBitmap, true);
                            registerPlayerBC();
						} else {
							casty.getPlayer().play();
							OmnitureTracking.getInstance().trackMediaEvent(OmnitureEvents.MediaEvent.MEDIA_EVENT_PLAY, currentLecture);
							getURIImage();
							updateState(true);
						}
					} else {
						if (player.isPaused()) {
							if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
								playPauseButton.performClick();
							} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
								playPauseSmallButton.performClick();
							}
                            showNotification(mLectureBitmap, false);
                            registerPlayerBC();
                        } else {
							if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
								playPauseButton.performClick();
							} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
								playPauseSmallButton.performClick();
							}
                            showNotification(mLectureBitmap, true);
                            registerPlayerBC();
                            showControls();
						}
					}
					break;
				case "com.draratec.TGCviewer.accedoDev.common.PLAYER.PLAY":
					if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
						playPauseButton.performClick();
					} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						playPauseSmallButton.performClick();
					}
                    registerPlayerBC();
					break;
				case "com.draratec.TGCviewer.accedoDev.common.PLAYER.PREV":
					rewindButton.performClick();
					break;
				case "com.draratec.TGCviewer.accedoDev.common.PLAYER.NEXT":
					fforwardButton.performClick();
					break;
				case "com.draratec.TGCviewer.accedoDev.common.PLAYER.TOGGLE":
					if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
						playPauseButton.performClick();
					} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						playPauseSmallButton.performClick();
					}
                    registerPlayerBC();
					break;
			}
		}

	}

	/**
	 * Only onActivityDestroyed acts; the other callbacks are required by the interface and do
	 * nothing.
	 */
	static class NotificationActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
	{

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {

		}

		@Override
		public void onActivityStarted(Activity activity) {

		}

		@Override
		public void onActivityResumed(Activity activity) {

		}

		@Override
		public void onActivityStopped(Activity activity) {

		}

		@Override
		public void onActivityPaused(Activity activity) {

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
			// Only a destroyed CourseActivity cancels notification 777, so other activities
			// closing leave the player notification in place.
			if(activity instanceof CourseActivity)
			{
				NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				if(notificationManager != null)
				{
					notificationManager.cancel(777);
				}
			}

		}
	}

	/**
	 * Registers the command receiver on the application context once; the null check makes
	 * repeated calls harmless. Errors go to the app error handler instead of propagating.
	 */
	private void registerPlayerBC()
    {
        try {
            if (mPlayerCmdHandler == null) {
                IntentFilter commandFilter = new IntentFilter();
                commandFilter.addAction("com.draratec.TGCviewer.accedoDev.common.PLAYER.PAUSE");
                commandFilter.addAction("com.draratec.TGCviewer.accedoDev.common.PLAYER.PLAY");
                commandFilter.addAction("com.draratec.TGCviewer.accedoDev.common.PLAYER.NEXT");
                commandFilter.addAction("com.draratec.TGCviewer.accedoDev.common.PLAYER.PREV");
                commandFilter.addAction("com.draratec.TGCviewer.accedoDev.common.PLAYER.TOGGLE");
                mPlayerCmdHandler = new PlayerCommandHandler();
                DraraTecApplication.getInstance().registerReceiver(mPlayerCmdHandler, commandFilter);
            }
        }
        catch (Exception e) {
            com.draratec.TGCviewer.accedoDev.utils.Error.handleException("registerPlayerBC", e, AVPlayerFragment.this);
        }
	}

	/**
	 * Clears the field after unregistering so registerPlayerBC can register a fresh receiver
	 * later.
	 */
	private void unRegisterPlayerBC()
	{
		try{
		    if(mPlayerCmdHandler != null) {
                DraraTecApplication.getInstance().unregisterReceiver(mPlayerCmdHandler);
                mPlayerCmdHandler = null;
            }
        }
        catch (Exception e)
        {
            com.draratec.TGCviewer.accedoDev.utils.Error.handleException("mPlayerCmdHandler", e, AVPlayerFragment.this);
        }
	}

	/**
	 * Builds the collapsed and expanded custom-view notification and posts it as id 777.
	 * isPausePressed picks the play or pause icon and the broadcast sent on tap, and the
	 * notification is ongoing only while playing. Tapping the body reopens CourseActivity at this
	 * lecture. From Android O a silent, low-importance channel is created once.
	 */
	private void showNotification(Bitmap bitmap, boolean isPausePressed) {
       try {
           RemoteViews remoteViews = new RemoteViews(mBaseActivity.getPackageName(), R.layout.notification_audio_bar);
           RemoteViews remoteExpViews = new RemoteViews(mBaseActivity.getPackageName(), R.layout.notification_audio_bar_expanded);

           // With a course image the image view replaces the app icon in both layouts.
           remoteViews.setViewVisibility(R.id.notify_icon, uri != null ? View.GONE : View.VISIBLE);
           remoteViews.setViewVisibility(R.id.notify_course_image, uri != null ? View.VISIBLE : View.GONE);
           remoteExpViews.setViewVisibility(R.id.notify_icon, uri != null ? View.GONE : View.VISIBLE);
           remoteExpViews.setViewVisibility(R.id.notify_course_image, uri != null ? View.VISIBLE : View.GONE);

           Gson gson = new Gson();
           Intent intent = new Intent(DraraTecApplication.getInstance(), CourseActivity.class);
           intent.putExtra("currentCourse", gson.toJson(currentCourse));
           intent.putExtra("resumeCoursePosition", lectureNumber - 1);
           intent.putExtra("isResumeLecture", true);
           // Request code 0 with FLAG_UPDATE_CURRENT means the extras replace those of any earlier
           // pending intent for CourseActivity.
           PendingIntent pi = PendingIntent.getActivity(DraraTecApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

           Intent prev = new Intent("com.draratec.TGCviewer.accedoDev.common.PLAYER.PREV");
           // FLAG_CANCEL_CURRENT replaces the previous pending broadcast each time the
           // notification is rebuilt.
           PendingIntent prevPI = PendingIntent.getBroadcast(DraraTecApplication.getInstance(), 0, prev, PendingIntent.FLAG_CANCEL_CURRENT);

           String action;
           Spanned courseTitle;
		   Spanned lectureTitle;
           // A paused state sends PLAY and a playing state sends PAUSE; the receiver treats both
           // as a press of the on-screen play button.
           if (isPausePressed) {
               action = "com.draratec.TGCviewer.accedoDev.common.PLAYER.PLAY";
           } else {
               action = "com.draratec.TGCviewer.accedoDev.common.PLAYER.PAUSE";
           }
           Intent pause = new Intent(action);
           PendingIntent pausePI = PendingIntent.getBroadcast(DraraTecApplication.getInstance(), 0, pause, PendingIntent.FLAG_CANCEL_CURRENT);

           Intent nxt = new Intent("com.draratec.TGCviewer.accedoDev.common.PLAYER.NEXT");
           PendingIntent nxtPI = PendingIntent.getBroadcast(DraraTecApplication.getInstance(), 0, nxt, PendingIntent.FLAG_CANCEL_CURRENT);
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
               courseTitle = Html.fromHtml(currentCourse.getTitle(), Html.FROM_HTML_MODE_LEGACY);
               lectureTitle = Html.fromHtml(currentLecture.getTitle(), Html.FROM_HTML_MODE_LEGACY);
           } else {
               courseTitle = Html.fromHtml(currentCourse.getTitle());
               lectureTitle = Html.fromHtml(currentLecture.getTitle());
           }

           remoteViews.setOnClickPendingIntent(R.id.notify_pause_button, pausePI);
           remoteExpViews.setOnClickPendingIntent(R.id.notify_pause_button, pausePI);
           remoteExpViews.setOnClickPendingIntent(R.id.notify_next_button, nxtPI);
           remoteExpViews.setOnClickPendingIntent(R.id.notify_prev_button, prevPI);
           if (!isPausePressed) {
               remoteViews.setImageViewResource(R.id.notify_pause_button, R.drawable.ic_pause_holo_dark);
               remoteExpViews.setImageViewResource(R.id.notify_pause_button, R.drawable.ic_pause_holo_dark);
           } else {
               remoteViews.setImageViewResource(R.id.notify_pause_button, R.drawable.ic_play_holo_dark);
               remoteExpViews.setImageViewResource(R.id.notify_pause_button, R.drawable.ic_play_holo_dark);
           }

           remoteViews.setTextViewText(R.id.notify_course_text, courseTitle);
           remoteExpViews.setTextViewText(R.id.notify_course_text, courseTitle);
           remoteViews.setTextViewText(R.id.notify_lecture_text, lectureTitle);
           remoteExpViews.setTextViewText(R.id.notify_lecture_text, lectureTitle);

		   // After onPause paused a video, the play, previous and next buttons are hidden, since
		   // the video cannot play in the background.
		   if (currentCourse.getMediaType().equalsIgnoreCase("VIDEO") && !casty.isConnected()) {
               if (activityPaused) {
				   remoteViews.setViewVisibility(R.id.notify_pause_button, View.INVISIBLE);
				   remoteExpViews.setViewVisibility(R.id.notify_next_button, View.INVISIBLE);
				   remoteExpViews.setViewVisibility(R.id.notify_pause_button, View.INVISIBLE);
				   remoteExpViews.setViewVisibility(R.id.notify_prev_button, View.INVISIBLE);
               }
           }

           if (!activityPaused) {
               // Example: lecture 1 of 10 playing shows next but not previous; lecture 10 of 10
               // shows previous only; a paused state hides both.
               boolean showButton = currentLecture.getNumber() - 1 < currentCourse.getLectureCount() - 1 && !isPausePressed;
               remoteExpViews.setViewVisibility(R.id.notify_next_button, showButton ? View.VISIBLE: View.INVISIBLE);
               showButton = (currentLecture.getNumber() - 1 > 0) && !isPausePressed;
               remoteExpViews.setViewVisibility(R.id.notify_prev_button, showButton ? View.VISIBLE: View.INVISIBLE);
           }

           Notification notification;
           // From Android O the platform builder takes the channel id; older versions use
           // NotificationCompat with the sound turned off.
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
           {
               Notification.Builder builder = new Notification.Builder(mBaseActivity, DraraTecApplication.getChannelID());
               if (isPausePressed) {
                   builder.setSmallIcon(R.drawable.ic_notification).setContentIntent(pi).setAutoCancel(false).setContentText("").setOnlyAlertOnce(true).setContentTitle("").setOngoing(false);
               } else {
                   builder.setSmallIcon(R.drawable.ic_notification).setContentIntent(pi).setAutoCancel(false).setContentText("").setOnlyAlertOnce(true).setContentTitle("").setOngoing(true);
               }
               notification = builder.build();
           } else {
               NotificationCompat.Builder builder = new NotificationCompat.Builder(mBaseActivity, DraraTecApplication.getChannelID());
               if (isPausePressed) {
                   builder
                           .setSmallIcon(R.drawable.ic_notification).setContentIntent(pi).setAutoCancel(false).setSound(null).setOnlyAlertOnce(true).setContentText("").setContentTitle("").setOngoing(false);
               } else {
                   builder
                           .setSmallIcon(R.drawable.ic_notification).setContentIntent(pi).setAutoCancel(false).setSound(null).setOnlyAlertOnce(true).setContentText("").setContentTitle("").setOngoing(true);
               }
               notification = builder.build();
           }
           remoteViews.setTextViewText(R.id.course_text, courseTitle);
           remoteViews.setTextViewText(R.id.lecture_text, lectureTitle);

           if(bitmap != null)
           {
               remoteViews.setImageViewBitmap(R.id.notify_course_image, bitmap);
           }
           notification.contentView = remoteViews;

           remoteExpViews.setTextViewText(R.id.course_text, courseTitle);
           remoteExpViews.setTextViewText(R.id.lecture_text, lectureTitle);
           if(bitmap != null)
           {
               remoteExpViews.setImageViewBitmap(R.id.notify_course_image, bitmap);
           }
           notification.bigContentView = remoteExpViews;

           // The manager is kept in a field so the done button, onResume and closeActivity can
           // cancel id 777.
           notificationManager = (NotificationManager) mBaseActivity.getSystemService(Context.NOTIFICATION_SERVICE);
           if (notificationManager != null) {
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                   if (notificationManager.getNotificationChannel(DraraTecApplication.getChannelID()) == null) {
                       NotificationChannel channel = new NotificationChannel(DraraTecApplication.getChannelID(),"NOTIPLAYER", NotificationManager.IMPORTANCE_LOW);
                       channel.setSound(null,null);
                       channel.enableVibration(false);
                       notificationManager.createNotificationChannel(channel);
                   }
               }
               notificationManager.notify(777, notification);
           }
       }
       catch (Exception e)
       {
           com.draratec.TGCviewer.accedoDev.utils.Error.handleException("showNotification", e, AVPlayerFragment.this);
       }
	}

	/**
	 * Fetches the course image through Fresco, scales it to the notification icon width keeping
	 * the aspect ratio, and posts the notification in its playing form; a null image, a failure or
	 * an exception posts it without the image.
	 */
	private void getURIImage() {
		// a course without an image URL gets the notification without it, as onCreate expects
		if (uri == null) {
			showNotification(null, false);
			return;
		}
		// HIGH priority with FULL_FETCH lets the pipeline go to the network when the image is not
		// cached.
		DataSource<CloseableReference<CloseableImage>>
				dataSource = Fresco.getImagePipeline().fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(uri).setRequestPriority(Priority.HIGH)
				.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH).build(), this);
		try {
			dataSource.subscribe(new BaseBitmapDataSubscriber() {
								 @Override
								 public void onNewResultImpl(Bitmap bmap) {
									 if (bmap == null) {
										 showNotification(null, false);
										 return;
									 }
									 if(mLectureBitmap != null)
									 {
										 mLectureBitmap.recycle();
										 mLectureBitmap = null;
									 }
									 // Example: a 600 by 400 image and a 64 px icon width give a
									 // factor of 64/600 and a height of 42 after truncation.
									 int notification_icon_width = (int) getResources().getDimension(R.dimen.notification_icon_size);
									 float newHeightFloat = (float) bmap.getWidth();
									 newHeightFloat = notification_icon_width / newHeightFloat;
									 newHeightFloat = bmap.getHeight() * newHeightFloat;
									 mLectureBitmap = Bitmap.createScaledBitmap(bmap, notification_icon_width, (int) newHeightFloat, false);
									 showNotification(mLectureBitmap, false);
								 }

								 @Override
								 public void onFailureImpl(DataSource dataSource) {
									 showNotification(null, false);
								 }
							 },
					CallerThreadExecutor.getInstance()
			);
		}
		catch (Exception e)
		{
			showNotification(null, false);
		}
		finally {
			// an unfinished fetch is closed by its subscriber once it finishes
			if (dataSource != null && dataSource.isFinished())
			{
				dataSource.close();
			}
		}
	}

	/**
	 * Receives the receiver position in milliseconds; for example 125400 gives progress 125.
	 * Updates are ignored while the cast player is paused.
	 */
	@Override
	public void onProgressUpdated(long progress, long duration) {
		if(!casty.getPlayer().isPaused()) {
			this.progress = (int) progress / 1000;
			updateProgressUI();
		}
	}

	private String getDownloadedUrl()
	{
		if(downloadItem != null)
		{
			return "file://" + downloadItem.getFileUri();
		}
		return null;
	}

	/**
	 * For lectures with video, keeps the given URL as videoUrl, picks avUrl by preference and
	 * sends a request for the soundtrack URL through NetworkGateway; the reply arrives in
	 * onDataReceived or onCallFailed. Audio-only lectures skip the request and load through
	 * mediaSourceTask.
	 */
	private void makeAudioCall()
	{
		if(!isAudioOnly) {
			//Check for Audio Availability on server
			videoUrl = avUrl;
			setAudioUrl();
			setDesiredAVUrl();
			String audioUrl = getAudioSoundtrackURL();
			if(audioUrl != null) {
				try {
					HttpUrl.Builder requestBuilder = HttpUrl.parse(audioUrl).newBuilder();
					this.networkGateway.getRequest(requestBuilder);
				} catch (Exception e) {
					Log.d("MAKE CALL CATEGORIES", e.toString());
				}
			}
			else
			{
				avSwitch.setVisibility(View.GONE);
				videoOnlyTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			currentLecture.setStreamType(StreamType.AUDIO);
			adjustPlayButtonAlpha();
			mediaSourceTask();
		}
	}

	private boolean isConnected() {
		return NetworkStateUtil.isNetworkOnline(DraraTecApplication.getInstance());
	}

	/**
	 * Streams the soundtrack: pauses, points avUrl at audioUrl, shows the switch and the poster,
	 * and loads with no offline URL.
	 */
	private void startAudio()
	{
		player.pause();
		avUrl = audioUrl;
		String stringUrl = null;
		avSwitch.setVisibility(View.VISIBLE);
		if(casty.isConnected())
		{
			switchedStreams = true;
			switchCastStream();
		}
		else {
			updateMediaSourceTask(avUrl, stringUrl);
		}
		posterView.setVisibility(View.VISIBLE);
		playerView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Like startAudio but passes the stored file as the offline URL, which updateMediaSourceTask
	 * prefers.
	 */
	private void startDownloadedAudio()
	{
		player.pause();
		setAudioUrl();
		avUrl = audioUrl;
		String stringUrl = getDownloadedUrl();
		if(casty.isConnected())
		{
			switchedStreams = true;
			switchCastStream();
		}
		else {
			updateMediaSourceTask(avUrl, stringUrl);
		}
		posterView.setVisibility(View.VISIBLE);
		playerView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Video without a soundtrack: the switch is hidden, the video-only label shown, and the stored
	 * file, if any, is preferred.
	 */
	private void startVideoOnly()
	{
		avSwitch.setVisibility(View.GONE);
		videoOnlyTextView.setVisibility(View.VISIBLE);
			avUrl = videoUrl;
			String stringUrl = getDownloadedUrl();
		if(casty.isConnected())
		{
			switchedStreams = true;
			switchCastStream();
		}
		else {
			updateMediaSourceTask(avUrl, stringUrl);
		}
		posterView.setVisibility(View.INVISIBLE);
		playerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads videoUrl, or the stored file when a download record exists, and shows the player view
	 * instead of the poster.
	 */
	private void startVideo()
	{
		avUrl = videoUrl;
		String stringUrl = getDownloadedUrl();
		if(casty.isConnected())
		{
			switchedStreams = true;
			switchCastStream();
		}
		else {
			updateMediaSourceTask(avUrl, stringUrl);
		}
		posterView.setVisibility(View.INVISIBLE);
		playerView.setVisibility(View.VISIBLE);
	}

	/**
	 * A 200 reply means the soundtrack exists: the switch appears and the preferred stream starts.
	 * Any other reply falls back to video only with the switch hidden. Both outcomes are posted to
	 * the UI thread.
	 */
	@Override
	public void onDataReceived(Response response, Request request) {
		if (response != null && response.code() == 200) {
			mBaseActivity.runOnUiThread(() -> {
				Log.d("CALL SUCCESS", response.body().toString() + "  " + response.code() + "  " + request.url().toString());
				avSwitch.setVisibility(View.VISIBLE);
				if (!isVideoPreferred) {
					Log.d("START AUDIO", "STARTING THE AUDIO TRACK FROM CALLBACK FUNCTION");
					currentLecture.setStreamType(StreamType.SOUNDTRACK);
					startAudio();
				} else {
					Log.d("START VIDEO", "STARTING THE VIDEO TRACK FROM CALLBACK FUNCTION");
					currentLecture.setStreamType(StreamType.VIDEO);
					startVideo();
				}
			});
		}
		else
		{
			mBaseActivity.runOnUiThread(() -> {
				Log.d("CALL SUCCESS NOT 200", response.body().toString() + "  " + response.code() + "  " + request.url().toString());
				avSwitch.setVisibility(View.GONE);
				currentLecture.setStreamType(StreamType.VIDEO);
				videoOnlyTextView.setVisibility(View.VISIBLE);
				Log.d("START VIDEO", "STARTING THE VIDEO TRACK FROM CALLBACK SUCCESS BUT NOT 200 FUNCTION");
				startVideoOnly();

			});
		}

	}

    /**
     * A failed request also falls back to video only, on the UI thread, and registers the command
     * receiver.
     */
    @Override
    public void onCallFailed(Call call, Exception error) {
        mBaseActivity.runOnUiThread(() -> {
			currentLecture.setStreamType(StreamType.VIDEO);
			Log.d("AUDIO CALL FAILED", call.request().url().toString() + "  " + error.toString());
			registerPlayerBC();
			avSwitch.setVisibility(View.GONE);
			videoOnlyTextView.setVisibility(View.VISIBLE);
			Log.d("START VIDEO", "STARTING THE VIDEO TRACK FROM CALL FAILURE FUNCTION");
			startVideoOnly();
        });
    }

    /**
     * Fills the soundtrack URL template with the course id and with the media id where "ZV" is
     * replaced by "ST"; for example a media id of ZV123 gives ST123. Any exception is logged and
     * returns an empty string.
     */
    private String getAudioSoundtrackURL()
	{
		try {
			String lectureId = currentLecture.getMediaID().replace("ZV", "ST");
			String audioSoundtrackUrl = DraraTecURL.audioSoundtrackUrl;
			audioSoundtrackUrl = audioSoundtrackUrl.replace("{courseId}", String.valueOf(currentCourse.getCourseID()));
			audioSoundtrackUrl = audioSoundtrackUrl.replace("{lectureId}", lectureId);
			Log.d("AUDIO SOUNDTRACK", lectureId);
			return audioSoundtrackUrl;
		}
		catch (Exception e)
		{
			Log.d("AUDIO SOUNDTRACK STRING", e.toString());
		}
		return "";
	}

	@Override
	public void onTagDataReceived(Response response, String requestTag) {

	}

}
