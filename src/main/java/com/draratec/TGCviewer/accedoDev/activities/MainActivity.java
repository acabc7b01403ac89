/*
 * Hosts the main screen: a ViewPager with course library, search and settings pages, driven by a
 * row of four custom tabs (courses, search, share, settings), plus a loading and retry overlay.
 * onCreate chooses between the tutorial and the rate prompt, builds the toolbar and tabs, then
 * attaches the pager adapter and a tagged MainPresenterFragment. Network changes arrive through
 * isActiveNetworkConnection, which greys out tabs, resizes the pager and remaps the current page,
 * because settings is page 2 with three pages and page 1 otherwise. OnPagerPageChange turns page
 * positions back into tab indices. Download listeners are registered in onResume and removed in
 * onPause, and results from other screens are stored in onActivityResult and acted on in the next
 * onResume.
 */
package com.draratec.TGCviewer.accedoDev.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.cast.framework.CastContext;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.adapters.MainActivitySectionsAdapter;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureScreens;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.fragments.service.MainPresenterFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.BaseFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.CourseSearchFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.DigitalLibraryFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.DownloadSettingsFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.RateDialogFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.SettingsFragment;
import com.draratec.TGCviewer.accedoDev.models.AppStateInfo;
import com.draratec.TGCviewer.accedoDev.models.CustomTab;
import com.draratec.TGCviewer.accedoDev.utils.AnimationHelpers;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import draratec.com.framework.utils.StringUtil;

public class MainActivity extends BaseActivity
{
	/**
	 * Pager positions and tab positions differ: pages are 0 library, 1 search, 2 settings, while
	 * tabs are 0 courses, 1 search, 2 share, 3 settings. SETTINGS_TAB_INDEX only indexes
	 * mTabsList, never the pager.
	 */
	private static final int DIGITAL_LIBRARY_PAGE_INDEX = 0;
	private static final int SEARCH_PAGE_INDEX          = 1;
	private static final int SETTINGS_PAGE_INDEX        = 2;
	private static final int SETTINGS_TAB_INDEX         = 3;
	/**
	 * Alpha applied to tab views that are enabled (full) or disabled while offline (semi).
	 */
	private static final float FULL_ALPHA               = 1.0f;
	private static final float SEMI_ALPHA               = 0.4f;

	/**
	 * Found by tag or created in onCreate, so a recreated activity reuses the existing instance
	 * instead of adding a second one.
	 */
	private MainPresenterFragment                   mDataFragment;
	private List<CustomTab>                         mTabsList;
	private ViewPager                               mViewPager;
	private MainActivitySectionsAdapter             mSectionsPagerAdapter;
	/**
	 * Holds a tab index (0 to 3), not a pager page; setSelectedTab compares against it to skip
	 * redundant redraws.
	 */
	private int                                     mLastSelectedTab;
	private Toolbar                                 mToolbar;
	private LinearLayout                            mRetryContainer;
	private RelativeLayout                          mRetryButton;
	private TextView                                mErrorLoadingText;
	private LinearLayout                            mProgressContainer;
	private TextView                                mOfflineBar;
	//for new screen
	private RelativeLayout                          mLoadingScreen;
	private TextView                                mLoadingText;
	/**
	 * Set by onActivityResult or by the app state flag, and consumed once in the next onResume.
	 */
	private boolean                                 mFromResult;
	/**
	 * -1 means no pending navigation; 2 opens the settings page and
	 * CourseActivity.CLOUD_MANAGER_CODE opens manage downloads.
	 */
	private int                                     mRequestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.mFromResult = false;
		this.mRequestCode = -1;

		mLoadingScreen = ((RelativeLayout)findViewById(R.id.loading_view));
		mLoadingText = (TextView)findViewById(R.id.loading_text);
		mDownloadCloud = ((ImageView) findViewById(R.id.animated_cloud_icon));
		mErrorCloud = findViewById(R.id.error_cloud_icon);
		mRetryContainer = mLoadingScreen.findViewById(R.id.retry_container);
		mErrorLoadingText = mLoadingScreen.findViewById(R.id.error_text);
		mRetryButton = mLoadingScreen.findViewById(R.id.retry_button);
		mProgressContainer =  mLoadingScreen.findViewById(R.id.progress_container);
		// The retry button and both cloud icons are wired before the try block, so they exist even
		// if the rest of setup fails.
		mRetryButton.setOnClickListener(new OnCourseRetryListener());
		CloudClickListener cloudClickListener = new CloudClickListener();
		mDownloadCloud.setOnClickListener(cloudClickListener);
		mErrorCloud.setOnClickListener(cloudClickListener);
		try
		{
			AppStateInfo state = DraraTecApplication.getInstance().getAppStateInfo();


			// Only one prompt per launch: the tutorial wins, and the rate counter is only
			// incremented when it is not shown. The counter is incremented before isRateAppEnabled
			// is checked, so it keeps counting even when rating is disabled. For example, if the
			// incremented value reaches 5 and rating is enabled, the dialog shows and the counter
			// resets to 0.
			if(state.getShowTutorial())
			{
				startActivity(new Intent(this, TutorialActivity.class));
				state.setShowTutorial(false);
			}
			else if(state.incRateAppCounter() >= 5 && state.isRateAppEnabled())
			{
				RateDialogFragment dlg = RateDialogFragment.newInstance();
				state.setRateAppCounter(0);
				showCustomFragmentDialog(dlg);
			}

			// Persists the tutorial flag and the rate counter changed above.
			DraraTecApplication.getInstance().saveAppStateInfo();

			// Starts on the library page, matching the tab switched on below.
			mLastSelectedTab = DIGITAL_LIBRARY_PAGE_INDEX;

			//setup toolbar and pages
			mToolbar = findViewById(R.id.toolbar);
			mOfflineBar = findViewById(R.id.offline_bar);
			mViewPager = (ViewPager) findViewById(R.id.container);

			setToolbar();
			// setToolbar must run first, because on tablets setTabsList looks up the tabs inside
			// mToolbar.
			setTabsList();

			mSectionsPagerAdapter = new MainActivitySectionsAdapter(getSupportFragmentManager());
			mViewPager.setAdapter(mSectionsPagerAdapter);
			mViewPager.addOnPageChangeListener(new OnPagerPageChange());
			mTabsList.get(DIGITAL_LIBRARY_PAGE_INDEX).setTabOnOff(true);

			// Retained by tag, so a configuration change finds the earlier presenter instead of
			// adding a duplicate.
			mDataFragment = (MainPresenterFragment) getSupportFragmentManager().findFragmentByTag(
					MainPresenterFragment.class.getName());

			if(mDataFragment == null)
			{
				mDataFragment = MainPresenterFragment.newInstance();
				getSupportFragmentManager().beginTransaction().add(mDataFragment,
						MainPresenterFragment.class.getName()).commit();
			}
			// Only logs the two download directories; nothing below uses them.
			File externalSDPublicDirectory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			File externalPublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			Log.i("external files",String.valueOf(externalSDPublicDirectory));
			Log.i("external files",String.valueOf(externalPublicDirectory));
		}
		catch(Exception e)
		{
			// Any setup failure is reported and the activity is closed, rather than leaving it
			// half built.
			com.draratec.TGCviewer.accedoDev.utils.Error.handleException("onCreate", e, this);
			finish();
		}
	}

	public void setVisiblePage(int page)
	{
		// Jumps without animation; page is a pager position, not a tab index.
		mViewPager.setCurrentItem(page, false);
	}

	@Override
	public void isActiveNetworkConnection(boolean isConnected)
	{
		// Applies an online/offline change across the screen. The library fragment is fetched up
		// front, because the swipe refresh and the visible fragment are updated even when the
		// offline bar view is missing.
		DigitalLibraryFragment dfrag = (DigitalLibraryFragment) mSectionsPagerAdapter.getItem(DIGITAL_LIBRARY_PAGE_INDEX);

		if(mOfflineBar != null)
		{
			// True when the library has no current courses, whether the list is null or empty; in
			// that case the course refresh calls below are skipped.
			boolean noDownloads = true;
			if (dfrag.getCurrentCourses() != null) {
				if (dfrag.getCurrentCourses().size() > 0) {
					noDownloads = false;
				}
			}

			// Back online: hide the bar, re-enable the search and settings tabs, and let the
			// library re-sync its courses.
			if(isConnected)
			{
				mOfflineBar.setVisibility(View.GONE);

				mTabsList.get(SEARCH_PAGE_INDEX).getTabView().setEnabled(true);
				mTabsList.get(SEARCH_PAGE_INDEX).getTabView().setAlpha(FULL_ALPHA);
				mTabsList.get(SETTINGS_TAB_INDEX).getTabView().setEnabled(true);
				mTabsList.get(SETTINGS_TAB_INDEX).getTabView().setAlpha(FULL_ALPHA);
				if(!noDownloads) {
					dfrag.updateCoursesAfterConnectionChanged();
				}
			}
			else
			{
				// Offline: show the bar, dim and disable the search and settings tabs, and reload
				// courses from the local database so only stored content is offered.
				mOfflineBar.setVisibility(View.VISIBLE);

				mTabsList.get(SEARCH_PAGE_INDEX).getTabView().setEnabled(false);
				mTabsList.get(SEARCH_PAGE_INDEX).getTabView().setAlpha(SEMI_ALPHA);
				mTabsList.get(SETTINGS_TAB_INDEX).getTabView().setEnabled(false);
				mTabsList.get(SETTINGS_TAB_INDEX).getTabView().setAlpha(SEMI_ALPHA);
				hideKeyboard();
				if(!noDownloads) {
					dfrag.refreshCoursesFromDB();
					dfrag.setUpdateCourses(dfrag.getCurrentCourses());
				}
			}

			dfrag.showResumeLectureLayout(isConnected);
			if(mSectionsPagerAdapter != null && getIsActive())
			{
				// The page is read before the adapter changes size, so setCurrentPageOnViewPager
				// can map the old position onto the new layout.
				int selectedPage = mViewPager.getCurrentItem();
				mSectionsPagerAdapter.changeViewPagerSize(isConnected);
				setCurrentPageOnViewPager(selectedPage, isConnected);
			}
		}

		// Pull to refresh is only allowed while connected.
		if(dfrag.getSwipeRefresh() != null)
		{
			dfrag.getSwipeRefresh().setEnabled(isConnected);
		}
		// Whichever BaseFragment is on screen also gets the new state.
		Fragment frag = getVisibleFragment();
		if(frag instanceof BaseFragment) {
			BaseFragment f = (BaseFragment)frag;
			f.handleNetworkStateChange(isConnected);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateDownloadEvent(null);
		registerDownloadListener();
		// The pager is resized on every resume, since connectivity may have changed while the
		// screen was hidden.
		mSectionsPagerAdapter.changeViewPagerSize(NetworkStateUtil.isNetworkOnline(this));

		// A request stored in app state by another screen is treated like an activity result that
		// asks for manage downloads.
		if(DraraTecApplication.getInstance().getAppStateInfo().isFromResult())
		{
			DraraTecApplication.getInstance().getAppStateInfo().setIsFromResult(false);
			mFromResult = true;
			mRequestCode = CourseActivity.CLOUD_MANAGER_CODE;
		}

		if(mFromResult)
		{
			mFromResult = false;
			// With three pages, settings is page 2 and is tracked as a settings screen view;
			// otherwise settings sits at page 1.
			if(mRequestCode == 2)
			{
				if(mSectionsPagerAdapter.getCount() == 3)
				{
					mViewPager.setCurrentItem(2);
					OmnitureTracking.getInstance().trackScreen(OmnitureScreens.SETTINGS_SCREEN, null);
				}
				else
				{
					mViewPager.setCurrentItem(1);
				}
			}
			else if(mRequestCode == CourseActivity.CLOUD_MANAGER_CODE)
			{
				goToManageDownloads();
			}
			// Reset so the same request is not replayed on a later resume.
			mRequestCode = -1;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs before onResume, which performs the navigation. The incoming request and result
		// codes are not used; only the extras decide, with "settingsResultCode" first and
		// "goToDownloads" second.
		mFromResult = true;
		if(data != null)
		{
			mRequestCode = data.getIntExtra("settingsResultCode", -1);
			if(mRequestCode == -1)
			{
				mRequestCode = data.getIntExtra("goToDownloads", -1);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		hideKeyboard();
		// Pairs with registerDownloadListener in onResume.
		unRegisterDownloadListener();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		try
		{
			// Ends any cast session with stopCasting set to true; any exception from the cast
			// framework is ignored so exit continues.
			CastContext.getSharedInstance(this).getSessionManager().endCurrentSession(true);
		}catch(Exception e){ }
		// Kills the app process after the back press, so nothing keeps running once the main
		// screen is left.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onDestroy()
	{
		try
		{
			// Ends the cast session before normal teardown, ignoring failures.
			CastContext.getSharedInstance(this).getSessionManager().endCurrentSession(true);
		}catch(Exception e){ }
		super.onDestroy();
	}

	@Override
	protected void updateDownloadEvent(Intent intent)
	{
		super.updateDownloadEvent(intent);
		// A null intent (the call from onResume) refreshes only the library. With an intent,
		// settings is always refreshed, and the library is refreshed too when DOWNLOAD_COMPLETE is
		// true.
		if(intent != null)
		{
			if(intent.getBooleanExtra("DOWNLOAD_COMPLETE", false))
			{
				((BaseFragment)mSectionsPagerAdapter.getItem(DIGITAL_LIBRARY_PAGE_INDEX)).updateDownloadEvent();
			}
			((BaseFragment)mSectionsPagerAdapter.getItem(SETTINGS_PAGE_INDEX)).updateDownloadEvent();
		}
		else
		{
			((BaseFragment)mSectionsPagerAdapter.getItem(DIGITAL_LIBRARY_PAGE_INDEX)).updateDownloadEvent();
		}
		// Finally the cloud icon state is refreshed for every case.
		updateDownloadCloud();
	}

	@Override
	public void mediaMountEvent(Intent intent)
	{
		super.mediaMountEvent(intent);
		// Only tablets forward mount events, to the download settings screen when it is showing.
		if(isTablet()) {

			// Settings is page 2 when the adapter has three pages and page 1 otherwise.
			SettingsFragment f = mSectionsPagerAdapter.getCount() == 3 ? (SettingsFragment) mSectionsPagerAdapter.getItem(SETTINGS_PAGE_INDEX) : (SettingsFragment) mSectionsPagerAdapter.getItem(SEARCH_PAGE_INDEX);
			Fragment currentFragment = f.getCurrentFragment();

			// The download settings screen may be the current fragment directly, or the child of a
			// nested SettingsFragment; both cases get the event.
			if(currentFragment instanceof  DownloadSettingsFragment) {
				((DownloadSettingsFragment)currentFragment).mediaMountEvent(intent);
			} else if(currentFragment instanceof SettingsFragment) {
				currentFragment = ((SettingsFragment)currentFragment).getChildFragment();
				if(currentFragment != null && currentFragment instanceof DownloadSettingsFragment) {
					((DownloadSettingsFragment)currentFragment).mediaMountEvent(intent);
				}
			}
		}
	}

	public MainActivitySectionsAdapter getSectionsPagerAdapter()
	{
		return mSectionsPagerAdapter;
	}

	public void showHideLoadingView(String text, boolean show)
	{
		// Posted to the UI thread, so callers on background threads can use it.
		runOnUiThread(new OnHideShowLoading(text, show));
	}

	public void updateDownloadsOnDigitalLibrary()
	{
		((BaseFragment)mSectionsPagerAdapter.getItem(DIGITAL_LIBRARY_PAGE_INDEX)).updateDownloadEvent();
		// Same library refresh as a null download event, plus the cloud icon update.
		updateDownloadCloud();
	}

	public void hideKeyboard()
	{
		// Does nothing when no view has focus.
		View view = this.getCurrentFocus();
		if(view != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void goToManageDownloads()
	{

		// Picks the settings page for the current pager size, then selects list item 1 of that
		// settings fragment. This relies on getCurrentItem already returning the new position.
		if(mSectionsPagerAdapter.getCount() == 3)
		{
			mViewPager.setCurrentItem(2);
		}
		else
		{
			mViewPager.setCurrentItem(1);
		}
		SettingsFragment fragment = (SettingsFragment)mSectionsPagerAdapter.getItem(mViewPager.getCurrentItem());
		fragment.setSelectedListItem(1);
	}

	private void setCurrentPageOnViewPager(int pageIndex, boolean networkState)
	{
		// Maps the page that was showing before a resize. When going online, old page 1 (settings
		// while offline) becomes page 2 and anything else becomes the library. When going offline,
		// page 2 becomes page 1 and anything else, search included, becomes the library.
		if(networkState)
		{
			if(pageIndex == SEARCH_PAGE_INDEX) //if previous page was settings
			{
				mViewPager.setCurrentItem(SETTINGS_PAGE_INDEX, false);
			}
			else
			{
				mViewPager.setCurrentItem(DIGITAL_LIBRARY_PAGE_INDEX);
			}
		}
		else
		{
			 if(pageIndex == SETTINGS_PAGE_INDEX)
			{
				mViewPager.setCurrentItem(SEARCH_PAGE_INDEX, false);
			}
			else
			{
				mViewPager.setCurrentItem(DIGITAL_LIBRARY_PAGE_INDEX);
			}
		}
	}

	public MainPresenterFragment getDataFragment()
	{
		return mDataFragment;
	}

	public List<CustomTab> getTabsList()
	{
		return mTabsList;
	}

	private void setTabsList()
	{
		// Tabs are added in a fixed order (courses, search, share, settings) that the index
		// constants depend on.
		OnTabClickListener listener = new OnTabClickListener();
		mTabsList = new ArrayList<CustomTab>();
		View tabView;

		// On tablets the tab row lives in the toolbar; on phones it is elsewhere in the activity
		// layout.
		if(isTablet())
		{
			tabView = mToolbar.findViewById(R.id.tabs_container);
		}
		else
		{
			tabView = findViewById(R.id.tabs_container);
		}

		// Each tab holds an off and an on icon; setTabOnOff switches between them.
		CustomTab coursesTab = new CustomTab(R.drawable.courses_off,
		                                              R.drawable.courses_on);
		coursesTab.setIconImageView((ImageView) tabView.findViewById(R.id.course_icon));
		coursesTab.setTabTextView((TextView) tabView.findViewById(R.id.course_text));
		coursesTab.setTabView(tabView.findViewById(R.id.courses_button));
		coursesTab.getTabView().setOnClickListener(listener);
		mTabsList.add(coursesTab);

		CustomTab searchTab = new CustomTab(R.drawable.search_off, R.drawable.search_on);
		searchTab.setIconImageView((ImageView) tabView.findViewById(R.id.search_icon));
		searchTab.setTabTextView((TextView) tabView.findViewById(R.id.search_text));
		searchTab.setTabView(tabView.findViewById(R.id.search_button));
		searchTab.getTabView().setOnClickListener(listener);
		mTabsList.add(searchTab);

		CustomTab shareTab = new CustomTab(R.drawable.ic_share_off, R.drawable.ic_share_on);
		shareTab.setIconImageView((ImageView) tabView.findViewById(R.id.share_icon));
		shareTab.setTabTextView((TextView) tabView.findViewById(R.id.share_text));
		shareTab.setTabView(tabView.findViewById(R.id.share_button));
		shareTab.getTabView().setOnClickListener(listener);
		mTabsList.add(shareTab);

		CustomTab settingsTab = new CustomTab(R.drawable.settings_off, R.drawable.settings_on);
		settingsTab.setIconImageView((ImageView) tabView.findViewById(R.id.settings_icon));
		settingsTab.setTabTextView((TextView) tabView.findViewById(R.id.settings_text));
		settingsTab.setTabView(tabView.findViewById(R.id.settings_button));
		settingsTab.getTabView().setOnClickListener(listener);
		mTabsList.add(settingsTab);
	}

	private void setToolbar()
	{
		// Set our Toolbar
		setSupportActionBar(mToolbar);
		// The toolbar only hosts the custom tabs: no title, up arrow or home button.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	public int getLastSelectedTab()
	{
		return mLastSelectedTab;
	}

	private void setSelectedTab(int index)
	{
		// Returns early when the tab is already selected, so repeated page events cause no work.
		if(mLastSelectedTab == index) return;

		for(CustomTab item : mTabsList)
		{
			item.setTabOnOff(false);
		}
		// Clearing all tabs first guarantees exactly one tab is highlighted.
		mTabsList.get(index).setTabOnOff(true);

		mLastSelectedTab = index;
	}

	public LinearLayout getRetryContainer()
	{
		return this.mRetryContainer;
	}

	public LinearLayout getProgressContainer()
	{
		return this.mProgressContainer;
	}

	public TextView getErrorLoadingText()
	{
		return this.mErrorLoadingText;
	}

	public void setFilterResourceIcon(String currentResourceFilter)
	{
		// Swaps the courses tab icons to reflect the library filter. An unknown filter keeps the
		// current icons, and a null argument throws, as Java does for a String switch.
		switch(currentResourceFilter)
		{
			case "":
				mTabsList.get(DIGITAL_LIBRARY_PAGE_INDEX).updateIconResourceOn(R.drawable.courses_on);
				mTabsList.get(DIGITAL_LIBRARY_PAGE_INDEX).updateIconResourceOff(R.drawable.courses_off);
				break;
			case "Audio":
				mTabsList.get(DIGITAL_LIBRARY_PAGE_INDEX).updateIconResourceOn(R.drawable.courses_audio_on);
				mTabsList.get(DIGITAL_LIBRARY_PAGE_INDEX).updateIconResourceOff(R.drawable.courses_audio_off);
				break;
			case "Video":
				mTabsList.get(DIGITAL_LIBRARY_PAGE_INDEX).updateIconResourceOn(R.drawable.courses_video_on);
				mTabsList.get(DIGITAL_LIBRARY_PAGE_INDEX).updateIconResourceOff(R.drawable.courses_video_off);
				break;
			default:
				break;
		}
	}

	/**
	 * Shows or hides the loading overlay; it is only run through runOnUiThread.
	 */
	private class OnHideShowLoading implements Runnable
	{
		private Boolean       mShow;
		private String mTextMessage;

		OnHideShowLoading(String text, boolean show)
		{
			mTextMessage = text;
			mShow = show;
		}

		public void run()
		{
			if(!mShow)
			{
				mLoadingScreen.setVisibility(View.GONE);
			}
			else
			{
				mLoadingScreen.setVisibility(View.VISIBLE);
				// A null or empty message clears the label, so an earlier message does not linger.
				if(!StringUtil.stringIsNullOrEmpty(mTextMessage))
				{
					mLoadingText.setText(mTextMessage);
				}
				else
				{
					mLoadingText.setText("");
				}
			}
		}
	}

	private class OnPagerPageChange implements ViewPager.OnPageChangeListener
	{

		public void onPageScrollStateChanged(int state)
		{
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		/**
		 * Translates a pager position into tab selection and analytics. For example, offline with
		 * page 1 selected, a settings screen view is tracked, and since the device is offline and
		 * the page is 1, the settings tab (3) is highlighted.
		 */
		public void onPageSelected(int page)
		{

			//check if we are in a tablet
			if(isTablet())
			{
				setCurrentFragment((BaseFragment)mSectionsPagerAdapter.getItem(page));
			}

			// Leaving the search page hides the keyboard and cancels search web calls made under
			// the search tag.
			if(page != SEARCH_PAGE_INDEX)
			{
				hideKeyboard();
				DraraTecApplication.getInstance().clean(CourseSearchFragment.SEARCH_WEB_CALL_TAG);
			}
			if(page == DIGITAL_LIBRARY_PAGE_INDEX)
			{
				OmnitureTracking.getInstance().trackScreen(OmnitureScreens.MY_COURSES_SCREEN, null);
			}
			if(page == SEARCH_PAGE_INDEX)
			{
				// offline, position 1 is settings
				OmnitureTracking.getInstance().trackScreen(NetworkStateUtil.isNetworkOnline(MainActivity.this) ? OmnitureScreens.SEARCH_SCREEN : OmnitureScreens.SETTINGS_SCREEN, null);
			}
			// Page 2 is always settings, so it is converted to tab 3 before setSelectedTab.
			if(page == SETTINGS_PAGE_INDEX)
			{
				page = SETTINGS_TAB_INDEX; //because we are setting tabs and the settings is on index 3 on tabs list
				OmnitureTracking.getInstance().trackScreen(OmnitureScreens.SETTINGS_SCREEN, null);
			}

			// While online, or for any page other than 1, the page number doubles as the tab
			// number.
			if(NetworkStateUtil.isNetworkOnline(MainActivity.this) || page != SEARCH_PAGE_INDEX)
			{
				setSelectedTab(page);
			}
			else
			{
				page = SETTINGS_TAB_INDEX; //point search to settings page on tab.
				setSelectedTab(page);
			}

		}
	}

	private class OnCourseRetryListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// The fade to the progress view happens only when the retry view is showing, so
			// repeated taps do not re-animate.
			if(mRetryContainer.getVisibility() == View.VISIBLE)
			{
				AnimationHelpers.fadeSwitchViews(MainActivity.this, mRetryContainer, mProgressContainer);
			}
			Handler handler = new Handler();
			// The course request is delayed 800 ms, letting the fade play first; the Handler is
			// created on the UI thread, so the request runs there.
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					String msg = getString(R.string.digital_library_sorting);
					DigitalLibraryFragment dfrag = (DigitalLibraryFragment) getSectionsPagerAdapter().getItem(DIGITAL_LIBRARY_PAGE_INDEX);
					// Asks the library to reload its course list, showing the sorting message.
					dfrag.requestCourseList(true, true, msg);
				}
			}, 800);
		}
	}

	private class OnTabClickListener implements View.OnClickListener
	{
		/**
		 * Tab taps scroll the pager with animation.
		 */
		private final Boolean smoothScrolling = true;

		public void onClick(View view)
		{
			switch(view.getId())
			{
				case R.id.courses_button:
					mViewPager.setCurrentItem(DIGITAL_LIBRARY_PAGE_INDEX, smoothScrolling);
					break;
				case R.id.search_button:
					mViewPager.setCurrentItem(SEARCH_PAGE_INDEX, smoothScrolling);
					break;
				// Share opens a system chooser with the app text and does not change the page.
				case R.id.share_button:
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);

					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_title));
					sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text));
					startActivity(
						Intent.createChooser(sendIntent, getString(R.string.share_app_intent_title)));

					break;
				case R.id.settings_button:
					// Position 3 is past the last page; ViewPager clamps it to the last page,
					// which is settings both with three pages and with two.
					mViewPager.setCurrentItem(3, smoothScrolling);
					break;
			}
		}
	}

	private class CloudClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Both cloud icons lead to the manage downloads list.
			goToManageDownloads();
		}
	}
}
