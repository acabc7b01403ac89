/*
 * Drives the login screen's server requests from a fragment with no view: login, forgot password,
 * account creation and the force-upgrade check. Each public method builds a business object over
 * an OkHttp client and starts a request with one of the inner Callback classes, and most of them
 * register the Call with the application under the host activity's class name. Callbacks run off
 * the UI thread and drop cancelled calls. They then hide the loading view and pass dialogs,
 * fragment switches or activity starts back through runOnUiThread. The host activity reference and
 * the last submitted password are shared state that the callbacks read when responses arrive.
 */
package com.draratec.TGCviewer.accedoDev.fragments.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.activities.BaseActivity;
import com.draratec.TGCviewer.accedoDev.activities.LoginActivity;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.activities.MigrationActivity;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureEvents;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureScreens;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.fragments.ui.LoginFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.SplashFragment;
import com.draratec.TGCviewer.accedoDev.migration.MigrationDataType;
import com.draratec.TGCviewer.accedoDev.models.LoginInfo;
import com.draratec.TGCviewer.accedoDev.models.MigrationStateInfo;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;
import com.draratec.TGCviewer.accedoDev.utils.Tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import draratec.com.framework.business.course.CourseBusiness;
import draratec.com.framework.business.course.LectureBusiness;
import draratec.com.framework.business.course.ProfessorBusiness;
import draratec.com.framework.business.upgrade.UpgradeBusiness;
import draratec.com.framework.business.user.UserBusiness;
import draratec.com.framework.constants.ServiceConstants;
import draratec.com.framework.models.response.LoginResponse;
import draratec.com.framework.utils.StringUtil;

public class LoginPresenterFragment extends BasePresenterFragment {

	/**
	 * Set in onAttach and read by every callback; several callbacks return early when it is null.
	 */
	private LoginActivity mActivity;
	/**
	 * Holds the password from the latest userLogin or keepUserLoggedAndMigrate call;
	 * OnLoginRequest copies it into LoginInfo on success, so a later login call overwrites what an
	 * earlier pending response will store.
	 */
	private String mUserPassword;
	
	/**
	 * The arguments bundle carries no values.
	 */
	public static LoginPresenterFragment newInstance() {
		Bundle args = new Bundle();
		LoginPresenterFragment fragment = new LoginPresenterFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps this fragment, and the callbacks of requests already
		// started, alive across activity recreation.
		setRetainInstance(true);
	}

	/**
	 * A retained instance is attached again to each new activity, which its callbacks then use.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host is not a LoginActivity.
		mActivity = (LoginActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No layout: the fragment only carries request logic and callbacks.
		return null;
	}

	public void getForceUpgrade() {
		// Short timeouts (4 s connect, 2 s write, 4 s read) make a slow upgrade check fail quickly
		// into OnForceUpgrade.onFailure, which offers the splash retry view.
		OkHttpClient httpClient = new OkHttpClient.Builder()
			.connectTimeout(4000, TimeUnit.MILLISECONDS)
			.writeTimeout(2000, TimeUnit.MILLISECONDS)
			.readTimeout(4000, TimeUnit.MILLISECONDS).build();
		UpgradeBusiness upgradeBusiness = new UpgradeBusiness(getActivity(), Tools.isKindle(), httpClient);
		upgradeBusiness.getForceUpgradeInfo(new OnForceUpgrade());
	}

	/**
	 * cancellable decides two things: a non-cancellable login shows the signing-in loading view,
	 * and on a 400, 401 or 403 it gets an error dialog instead of being logged out and sent to the
	 * login fragment; the flag is also passed to logUserIn on success.
	 */
	public void userLogin(String userEmail, String userPassword, boolean cancellable, boolean resetDownloads) {
		mUserPassword = userPassword;
		
		if (!cancellable) {
			mActivity.showHideLoadingView(getString(R.string.em_21_1_signing_in), true);
		}
		
		UserBusiness userBusiness = new UserBusiness(DraraTecApplication.getInstance(), DraraTecApplication.okHttpClient);
		// Uses the application's shared client, while forgotPassword and createAccount each build
		// their own client.
		Call call = userBusiness.loginUser(userEmail, userPassword, new OnLoginRequest(cancellable, resetDownloads));
		// Stores the call in the application keyed by the host activity's class name.
		DraraTecApplication.getInstance().addWebCall(call, getActivity().getClass().getName());
	}

	/**
	 * Same login request as userLogin but with no loading view; checkDownloads and checkLastUser
	 * are passed positionally as OnLoginRequest's cancellable and resetDownloads flags, so
	 * checkLastUser true clears stored downloads and course data on a 200.
	 */
	public void keepUserLoggedAndMigrate(String userEmail, String userPassword, boolean checkDownloads, boolean checkLastUser) {
		mUserPassword = userPassword;

		UserBusiness userBusiness = new UserBusiness(DraraTecApplication.getInstance(), DraraTecApplication.okHttpClient);
		Call call = userBusiness.loginUser(userEmail, userPassword, new OnLoginRequest(checkDownloads, checkLastUser));
		DraraTecApplication.getInstance().addWebCall(call, getActivity().getClass().getName());
	}

	/**
	 * Tracks the request event before showing the loading view; OnForgotPasswordRequest hides it
	 * again on either outcome unless the call was cancelled or no activity is attached.
	 */
	public void forgotPassword(String userEmail) {
		OmnitureTracking.getInstance().trackEvent(OmnitureEvents.FORGOT_PWD_REQUEST_EVENT, null);
		mActivity.showHideLoadingView(getActivity().getString(R.string.view_loading_text), true);
		// A dedicated client: 12 s connect, 10 s write, 30 s read.
		OkHttpClient httpClient = new OkHttpClient.Builder()
			.connectTimeout(12, TimeUnit.SECONDS)
			.writeTimeout(10, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS).build();
		UserBusiness userBusiness = new UserBusiness(DraraTecApplication.getInstance(), httpClient);
		Call call = userBusiness.forgotPassword(userEmail, new OnForgotPasswordRequest());
		DraraTecApplication.getInstance().addWebCall(call, getActivity().getClass().getName());
	}
	
	public void createAccount(String email, String password,
			String firstName, String lastName) {
		// The try covers getDeviceInformation's NameNotFoundException and any other failure while
		// building the request; all of them go to Error.handleException with this fragment.
		try {
			OmnitureTracking.getInstance().trackEvent(OmnitureEvents.CREATE_ACCOUNT_REQUEST_EVENT, null);
			mActivity.showHideLoadingView(getActivity().getString(R.string.create_account_registering), true);

			// Its 50 s read timeout is the longest of the clients built in this fragment.
			OkHttpClient httpClient = new OkHttpClient.Builder()
					.connectTimeout(12, TimeUnit.SECONDS)
					.writeTimeout(10, TimeUnit.SECONDS)
					.readTimeout(50, TimeUnit.SECONDS).build();

			UserBusiness userBusiness = new UserBusiness(
					DraraTecApplication.getInstance(), httpClient);
			Call call = userBusiness.createAccount(
					email,
					password,
					firstName,
					lastName,
					getDeviceInformation(),
					new OnCreateAccountRequest()
						);

			DraraTecApplication.getInstance().addWebCall(call,
					getActivity().getClass().getName());

		} catch (Exception e) {
			com.draratec.TGCviewer.accedoDev.utils.Error.handleException("createAccount", e, this);
		}
	}
	
	// Device description sent along with a new account
	private String getDeviceInformation() throws NameNotFoundException
	{
		// The app's name fills the field held in osName.
		String osName = getString(R.string.app_name);
		// compareTo == 0 is an exact, case-sensitive match of Build.MANUFACTURER against the
		// literal; any other manufacturer, or the same name in different case, yields the Android
		// label.
		String platform = "Amazon".compareTo(Build.MANUFACTURER) == 0 ? "Kindle" : "Android";
		String model = Build.MODEL;
		String brand = Build.MANUFACTURER;
		String osVersion = android.os.Build.VERSION.RELEASE;
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Locale.ENGLISH keeps ASCII digits, e.g. a 1080 by 1920 pixel display gives "1080x1920"
		// whatever the device locale.
		String screenSize = String.format(Locale.ENGLISH, "%dx%d", displaymetrics.widthPixels, displaymetrics.heightPixels);
		
		// Throws NameNotFoundException if the package cannot be resolved; createAccount catches
		// it.
		PackageInfo pInfo = DraraTecApplication.getInstance().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		String versionName = pInfo.versionName;
		// Fields are caret-separated with two empty slots: brand, empty, model, platform, OS
		// release, screen size, app name, empty, version name; e.g. brand B, model M, release R,
		// app N, version V gives "B^^M^Android^R^1080x1920^N^^V".
		return String.format("%s^^%s^%s^%s^%s^%s^^%s", brand, model, platform, osVersion, screenSize, osName, versionName);
	}
	
	/**
	 * Handles the forgot-password reply: an I/O failure shows a no-network or generic dialog, and
	 * otherwise the HTTP status picks a success dialog, the server's error text or a toast.
	 */
	private class OnForgotPasswordRequest implements Callback {

		@Override
		public void onFailure(Call call, IOException e) {
			
			// Cancelled calls produce no UI at all, not even hiding the loading view.
			if (call.isCanceled()) {
				return;
			}
			
			if (mActivity == null) {
				return;
			}
			
			mActivity.showHideLoadingView(null, false);
			
			String message;
			// Separates an offline device from other I/O failures, such as a timeout while a
			// network is present.
			if (!NetworkStateUtil.isNetworkOnline(mActivity)) {
				message = getString(R.string.no_network_text);
			} else {
				message = getString(R.string.em_default);
			}
			
			SimpleErrorDialogInfo info = new SimpleErrorDialogInfo();
			info.setMessage(message);
			mActivity.showErrorDialog(info);
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			if (call.isCanceled()) {
				return;
			}
			
			if (mActivity == null) {
				return;
			}
			
			mActivity.showHideLoadingView(null, false);
			// The body is read here on the callback thread, before posting, since string() does
			// blocking I/O and consumes the body so it can be read only once.
			final String responseAsString = response.body().string();
			final LoginResponse loginResponse = LoginResponse.jsonToItem(responseAsString);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SimpleErrorDialogInfo info = new SimpleErrorDialogInfo();
					
					// 200 shows success with dialog id 1; 400 and 403 show the parsed error, or
					// the generic message when the body did not parse; any other status only shows
					// a toast.
					switch (response.code()) {
						case 200:
							info.setId(1);
							info.setMessage(getString(R.string.forgot_password_success));
							((BaseActivity)getActivity()).showErrorDialog(info);
							break;
						case 403:
						case 400:
							info.setMessage(loginResponse != null ? loginResponse.getError() : getString(R.string.em_default));
							((BaseActivity)getActivity()).showErrorDialog(info);
							break;
						default: //unexpected error
							Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		
	}
	/**
	 * Handles every login reply for userLogin and keepUserLoggedAndMigrate; on success it also
	 * fetches session progress synchronously before posting the navigation work to the UI thread.
	 */
	private class OnLoginRequest implements Callback {

		/**
		 * Passed to logUserIn, and when false turns a 400, 401 or 403 into an error dialog rather
		 * than a logout.
		 */
		private boolean mCancellable;
		/**
		 * When true, a 200 clears the last lecture, downloads and stored professors, lectures and
		 * courses, then records the email in the application's login list.
		 */
		private boolean mResetDownloads;

		public OnLoginRequest(boolean cancellable, boolean resetDownloads) {
			mCancellable = cancellable;
			mResetDownloads = resetDownloads;
		}

		@Override
		public void onFailure(Call call, IOException e) {

			if (call.isCanceled()) {
				return;
			}

			if (mActivity == null) {
				return;
			}

			mActivity.showHideLoadingView(null, false);

			// Failure UI depends on the fragment shown: a dialog on the login form, a retry view
			// on the splash screen, and nothing for any other fragment.
			if (mActivity.getCurrentFragment() instanceof LoginFragment) {
				SimpleErrorDialogInfo info = new SimpleErrorDialogInfo();
				info.setMessage(getString(R.string.em_default));
				mActivity.showErrorDialog(info);
			} else if (mActivity.getCurrentFragment() instanceof SplashFragment) {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						((SplashFragment)mActivity.getCurrentFragment()).showRetryView(true);
					}
				});
			}
		}

		@Override
		public void onResponse(Call call, final Response response) throws IOException {
			if (call.isCanceled()) {
				return;
			}

			// Every non-200 status is tracked with its code and HTTP message before the body is
			// parsed.
			if (response.code() != 200) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("code", response.code());
				map.put("message", response.message());
				
				OmnitureTracking.getInstance().trackEvent(OmnitureEvents.LOGIN_FAIL_EVENT, map);
			}
			
			final String responseAsString = response.body().string();
			final LoginResponse loginResponse = LoginResponse.jsonToItem(responseAsString);

			// Success needs all three: a parsed body, status 200 and a non-empty session id;
			// otherwise the progress fetch is skipped and the UI step below still runs on the
			// status code.
			if ( (loginResponse != null) && (response.code() == 200) && 
					(!StringUtil.stringIsNullOrEmpty(loginResponse.getSessionID())) )
			{
				//login succeded
				
				loginResponse.setProgressRefresh(DraraTecApplication.getInstance().getAppStateInfo().getLectureProgressRefreshTrigger());
				// A static field, so the new master GUID is visible to everything that reads
				// ServiceConstants.
				ServiceConstants.MASTER_GUID = loginResponse.getMasterGUID();
				OkHttpClient httpClient = new OkHttpClient.Builder()
					.connectTimeout(2000, TimeUnit.MILLISECONDS)
					.writeTimeout(2000, TimeUnit.MILLISECONDS)
					.readTimeout(2000, TimeUnit.MILLISECONDS)
					.build();
				UserBusiness userBusiness = new UserBusiness(DraraTecApplication.getInstance(), httpClient);
				// A blocking call on this callback thread with its own 2 s timeouts; an empty
				// result leaves the refresh value taken from app state.
				String sProgressResponse = userBusiness.getSessionProgress(loginResponse.getSessionID());
				if (!StringUtil.stringIsNullOrEmpty(sProgressResponse))
				{
					LoginResponse pgResponse = LoginResponse.jsonToItem(sProgressResponse);
					// Only a positive value replaces the default, e.g. a stored trigger of 5 and a
					// session value of 0 keeps 5.
					if (pgResponse != null && pgResponse.getProgressRefresh() > 0)
						loginResponse.setProgressRefresh(pgResponse.getProgressRefresh());
				}
			}

			mActivity.showHideLoadingView(null, false);

			// Without an attached activity the result is not applied at all.
			if (getActivity() == null) {
				return;
			}

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((mActivity == null)) {
						return;
					}
					boolean needsToMigrate = false;

					switch (response.code()) {
					case 200: //login success
						// This branch checks only the status and whether the body parsed.
						if (loginResponse == null) {
							Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
						} else {
							if (mResetDownloads) {
								DraraTecApplication.getInstance().getAppStateInfo().setLastCourseLecture(null);
								DraraTecApplication.getInstance().saveAppStateInfo();

								DownloadManagerService.getInstance().clearDownloads();
								new ProfessorBusiness().clearProfessors();
								new LectureBusiness().clearLectures();
								new CourseBusiness().clearCourses();
								DraraTecApplication.getInstance().addUserLoginToList(loginResponse.getEmail());
							}

							final LoginInfo loginInfo = new LoginInfo();
							loginInfo.setUserFirstName(loginResponse.getFirstName());
							loginInfo.setUserLastName(loginResponse.getLastName());
							loginInfo.setUserLogin(loginResponse.getEmail());
							loginInfo.setUserPassword(mUserPassword);
							loginInfo.setSessionId(loginResponse.getSessionID());
							loginInfo.setMasterGUID(loginResponse.getMasterGUID());
							loginInfo.setWebUserId(loginResponse.getWebUserID());

							DraraTecApplication.getInstance().getAppStateInfo().setWebUserID(loginInfo.getWebUserId());
							// The stored trigger changes only for a positive value that differs,
							// e.g. stored 5 and returned 10 saves 10, while returned 0 keeps 5.
							if (loginResponse.getProgressRefresh()>0 && DraraTecApplication.getInstance().getAppStateInfo().getLectureProgressRefreshTrigger() != loginResponse.getProgressRefresh())
								DraraTecApplication.getInstance().getAppStateInfo().setLectureProgressRefreshTrigger(loginResponse.getProgressRefresh());	
							DraraTecApplication.getInstance().saveAppStateInfo();

							// Navigation and the success event only happen when logUserIn returns
							// true; otherwise the login screen stays up with the loading view
							// already hidden.
							if (DraraTecApplication.getInstance().logUserIn(loginInfo, mCancellable)) {
								MigrationStateInfo migrationStateInfo = DraraTecApplication.getInstance().getMigrationStateInfo();
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("account_success_id", DraraTecApplication.getInstance().getAppStateInfo().getWebUserID());
								OmnitureTracking.getInstance().trackEvent(OmnitureEvents.LOGIN_SUCCESS_EVENT, map);

								needsToMigrate = migrationStateInfo.getMigrationNeeded();
								// When a different user logs in while a migration is in progress
								// (neither IDLE nor FINISHED), restart it by deleting the previous files.
								if (needsToMigrate) {
									String lastLoggedUser = migrationStateInfo.getLastLoggedUser();
									// equals is called on the response email, so a null
									// lastLoggedUser counts as a different user.
									boolean sameUser = loginResponse.getEmail().equals(lastLoggedUser);
									MigrationDataType.MIGRATION_STATE state = migrationStateInfo.getMigrationState();
									// A FINISHED or IDLE state, or the same email, leaves the
									// state unchanged before MigrationActivity starts.
									if (!sameUser &&
											state != MigrationDataType.MIGRATION_STATE.FINISHED &&
											state != MigrationDataType.MIGRATION_STATE.IDLE) {
										DraraTecApplication.getInstance().getMigrationStateInfo().setMigrationState(MigrationDataType.MIGRATION_STATE.START_DELETING);
										DraraTecApplication.getInstance().saveMigrationStateInfo();
									}
									Intent migrationIntent = new Intent(mActivity, MigrationActivity.class);
									mActivity.startActivity(migrationIntent);
								} else {
									Intent mainIntent = new Intent(mActivity, MainActivity.class);
									mActivity.startActivity(mainIntent);
									OmnitureTracking.getInstance().trackScreen(OmnitureScreens.MY_COURSES_SCREEN, null);
								}
								// Both paths finish LoginActivity after starting the next
								// activity.
								mActivity.finish();
							}
						}
						break;
					case 403:
					case 400:
					case 401:
						// An unfinished migration restarts and sends the user back to the login screen
						needsToMigrate = DraraTecApplication.getInstance().getMigrationStateInfo().getMigrationNeeded();
						MigrationDataType.MIGRATION_STATE state = DraraTecApplication.getInstance().getMigrationStateInfo().getMigrationState();
						// A migration that is needed but already FINISHED does not count, so such
						// a non-cancellable login gets the normal error dialog.
						needsToMigrate = needsToMigrate && (state != MigrationDataType.MIGRATION_STATE.FINISHED);

						if (!mCancellable && !needsToMigrate) {
							SimpleErrorDialogInfo info = new SimpleErrorDialogInfo();

							// 400 maps to the invalid-password message; 401 and 403 both map to
							// the unregistered-email message.
							if (response.code() == 400) {
								info.setMessage(getString(R.string.em_21_1_invalid_password));
							} else {
								info.setMessage(getString(R.string.em_21_1_unregistered_email));
							}

							mActivity.showErrorDialog(info);
						} else {
							// Also reached by a cancellable login with no migration pending, which
							// is logged out the same way with no dialog.
							if (needsToMigrate) {
								DraraTecApplication.getInstance().getMigrationStateInfo().setMigrationState(MigrationDataType.MIGRATION_STATE.START);
								DraraTecApplication.getInstance().saveMigrationStateInfo();
							}
							DraraTecApplication.getInstance().logUserOut();
							LoginFragment fragment = LoginFragment.newInstance();
							mActivity.setLoginFragment(fragment);
							mActivity.switchFragment(fragment, "fade");
						}
						break;
					default: //unexpected error
						Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Handles account creation, where 201 rather than 200 is the success status.
	 */
	private class OnCreateAccountRequest implements Callback {

		@Override
		public void onFailure(Call call, IOException e) {

			if (call.isCanceled()) {
				return;
			}

			if (mActivity == null) {
				return;
			}

			mActivity.showHideLoadingView(null, false);

			String message;
			if (!NetworkStateUtil.isNetworkOnline(mActivity)) {
				message = getString(R.string.no_network_text);
			} else {
				message = getString(R.string.em_default);
			}

			SimpleErrorDialogInfo info = new SimpleErrorDialogInfo();
			info.setMessage(message);
			mActivity.showErrorDialog(info);

		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			if (call.isCanceled() ) {
				return;
			}

			// Any status but 201 is tracked as a failure with its code and HTTP message.
			if (response.code()!=201) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("code", response.code());
				map.put("message", response.message());
				
				OmnitureTracking.getInstance().trackEvent(OmnitureEvents.CREATE_ACCOUNT_FAIL_EVENT, map);
			}
			
			mActivity.showHideLoadingView(null, false);
			final String responseAsString = response.body().string();
			final LoginResponse loginResponse = LoginResponse.jsonToItem(responseAsString);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SimpleErrorDialogInfo info = new SimpleErrorDialogInfo();
					
					switch (response.code()) {
						// Switches to a fresh LoginFragment first, then shows the success dialog
						// with id 2.
						case 201: //account created
							info.setId(2);
							info.setMessage(getString(R.string.create_account_success));
							HashMap<String, Object> map = new HashMap<String, Object>();
							// The id sent is whatever web user id app state already holds, not a
							// value from this response.
							map.put("account_success_id", DraraTecApplication.getInstance().getAppStateInfo().getWebUserID());
							OmnitureTracking.getInstance().trackEvent(OmnitureEvents.CREATE_ACCOUNT_SUCCESS_EVENT, map);
							((BaseActivity)getActivity()).switchFragment(LoginFragment.newInstance(), "fade");
							((BaseActivity)getActivity()).showErrorDialog(info);

							break;
						case 403:
						case 400:
							info.setMessage(loginResponse != null ? loginResponse.getError() : getString(R.string.em_default));
							((BaseActivity)getActivity()).showErrorDialog(info);
							break;
						default: //unexpected error
							Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	/**
	 * Reports the force-upgrade check to the splash screen only; if another fragment is shown when
	 * the reply arrives, the result is ignored.
	 */
	private class OnForceUpgrade implements Callback {

		@Override
		public void onFailure(Call call, IOException e) {
			if (call.isCanceled()) {
				return;
			}

			if (mActivity == null) {
				return;
			}

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mActivity.getCurrentFragment() instanceof SplashFragment) {
						((SplashFragment) mActivity.getCurrentFragment()).showRetryView(true);
					}
				}
			});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			if (call.isCanceled()) {
				return;
			}

			if (mActivity == null) {
				return;
			}

			// Read before posting to the UI thread; the raw body string goes unparsed to
			// SplashFragment.showHideForceUpgrade.
			final String responseAsString = response.body().string();

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mActivity.getCurrentFragment() instanceof SplashFragment) {
						((SplashFragment) mActivity.getCurrentFragment()).showHideForceUpgrade(responseAsString);
					}
				}
			});
		}
	}
}
