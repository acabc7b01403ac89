/*
 * Runs the startup screen. On resume it uses network, login and migration state to show an offline
 * or connection-required dialog, or to continue after a one-second delay. Continuing checks a
 * force-upgrade description, which is requested through the host LoginActivity's data fragment
 * when the application has none cached. If the installed version is listed as bad, a force-upgrade
 * dialog is shown; otherwise the flow moves to goToLogin. goToLogin then routes to the login form,
 * to authentication, to migration-aware authentication, or straight to MainActivity when offline.
 * The host must be a LoginActivity, because getActivity() is cast to it throughout.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.activities.BaseActivity;
import com.draratec.TGCviewer.accedoDev.activities.LoginActivity;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureScreens;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.migration.MigrationDataType;
import com.draratec.TGCviewer.accedoDev.models.AppStateInfo;
import com.draratec.TGCviewer.accedoDev.models.MigrationStateInfo;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.utils.Error;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;
import com.draratec.TGCviewer.accedoDev.utils.SDCardTools;

import draratec.com.framework.models.upgrade.ForceUpgrade;
import draratec.com.framework.utils.StringUtil;

public class SplashFragment
extends BaseFragment
{
   private View mRetryLayout;
   private View mRetryButton;
   private View mProgressBar;

   /**
    * Delay in milliseconds before postDelayGoNext's runnable runs.
    */
   private static final int SPLASH_TIMEOUT = 1000;

   public static SplashFragment newInstance()
   {
      final Bundle args = new Bundle();
      final SplashFragment f = new SplashFragment();
      f.setArguments(args);
      return f;
   }

   @Override
   public void onCreate(Bundle inSavedInstanceState)
   {
      super.onCreate(inSavedInstanceState);
      OmnitureTracking.getInstance().trackScreen(OmnitureScreens.SPLASH_SCREEN, null);
   }

   @Override
   public void onResume()
   {
      super.onResume();

      getBaseActivity().setCurrentFragment(this);
      DraraTecApplication app = DraraTecApplication.getInstance();
      boolean isUserLoggedIn = app.getAppStateInfo().isUserLoggedIn();
      // Migration counts as pending only when it is flagged as needed and its state is not
      // FINISHED.
      boolean isMigrationNeeded = false;
      if (app.getMigrationStateInfo().getMigrationNeeded())
      {
         if (app.getMigrationStateInfo().getMigrationState() != MigrationDataType.MIGRATION_STATE.FINISHED)
         {
            isMigrationNeeded = true;
         }
      }
      String lastUser = app.getAppStateInfo().getLastLoggedUser();
      // Offline, with nobody logged in, no pending migration and no remembered user, gives dialog
      // 9. Offline with a logged-in user and no pending migration gives dialog 6. Everything else
      // takes the delayed path; for example, offline and logged out but with a remembered user
      // still continues.
      if (!NetworkStateUtil.isNetworkOnline(this.getActivity()) && !isUserLoggedIn
            && !isMigrationNeeded && StringUtil.stringIsNullOrEmpty(lastUser))
      {
         showConnectionRequiredDialog();
      }
      else if (!NetworkStateUtil.isNetworkOnline(this.getActivity()) && isUserLoggedIn
            && !isMigrationNeeded)
      {
         showOfflineDialog();
      }
      else
      {
         postDelayGoNext();
      }
   }

   private void showConnectionRequiredDialog()
   {
      SimpleErrorDialogInfo errorDialogInfo = new SimpleErrorDialogInfo();
      errorDialogInfo.setIsTwoButtonDialog(false);
      // OnSimpleErrorClick matches on this id.
      errorDialogInfo.setId(9);
      errorDialogInfo.setTitle(getString(R.string.connection_required_dialog_title));
      errorDialogInfo.setMessage(getString(R.string.connection_required_text));
      errorDialogInfo.setOkText(getString(R.string.ok));
      showErrorDialog(errorDialogInfo);
   }

   private void showOfflineDialog()
   {
      SimpleErrorDialogInfo errorDialogInfo = new SimpleErrorDialogInfo();
      errorDialogInfo.setIsTwoButtonDialog(false);
      // OnSimpleErrorClick matches on this id as well.
      errorDialogInfo.setId(6);
      errorDialogInfo.setTitle(getString(R.string.offline_dialog_title));
      errorDialogInfo.setMessage(getString(R.string.offline_dialog_text));
      errorDialogInfo.setOkText(getString(R.string.ok));
      showErrorDialog(errorDialogInfo);
   }

   @Override
   public View onCreateView(LayoutInflater inLayoutInflater, ViewGroup inContainer, Bundle inSavedInstanceState)
   {
      View v = inLayoutInflater.inflate(R.layout.fragment_splash, inContainer, false);
      this.mRetryLayout = v.findViewById(R.id.retry_layout);
      this.mRetryButton = v.findViewById(R.id.retry_button);
      this.mProgressBar = v.findViewById(R.id.progress_bar);

      OnViewButtonClick btnClick = new OnViewButtonClick();
      this.mRetryButton.setOnClickListener(btnClick);

      // The screen starts with the progress bar showing and the retry row hidden.
      showRetryView(false);

      return v;
   }

   /**
    * Non-null data is parsed and cached on the application first. With null, the cached
    * description is used instead, so a caller passing null needs one cached already;
    * postDelayGoNext checks this. A match shows the upgrade dialog and returns; no match falls
    * through to goToLogin.
    */
   public void showHideForceUpgrade(String data)
   {

      try
      {
         if (data != null)
         {
            DraraTecApplication.getInstance().setForceUpgrade(ForceUpgrade.jsonToItem(data));
         }

         ForceUpgrade fu = DraraTecApplication.getInstance().getForceUpgrade();
         // Only the text before the first space of the installed version is compared.
         String codeVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName.split(" ")[0].trim();
         // Entries are split on commas and trimmed when compared, so a list of "1.9, 2.1" matches
         // an installed "2.1 Beta".
         String[] badVersions = fu.getBadVersions().split(",");

         for (String iVersion : badVersions)
         {
            if (iVersion.trim().equals(codeVersion))
            {
               ForceUpgradeDialogFragment forceUpgradeDialogFragment = ForceUpgradeDialogFragment.newInstance(fu.getMessage());
               ((BaseActivity) getActivity()).showCustomFragmentDialog(forceUpgradeDialogFragment);
               return;
            }
         }
      }
      catch (Exception e)
      {
         // Any failure, such as no cached description when data is null, is only printed, and the
         // flow still continues to goToLogin.
         e.printStackTrace();
      }

      goToLogin();
   }

   /**
    * Does nothing once the fragment is detached.
    */
   public void goToLogin()
   {
      if (getActivity() == null)
      {
         return;
      }

      final LoginActivity activity = (LoginActivity) getActivity();
      boolean userLoggedIn = DraraTecApplication.getInstance().getAppStateInfo().isUserLoggedIn();

      if (userLoggedIn)
      {
         MigrationStateInfo stateInfo = DraraTecApplication.getInstance().getMigrationStateInfo();
         // start is passed as the wipe flag to authenticateUserDuringMigration.
         boolean start = stateInfo.getMigrationState() == MigrationDataType.MIGRATION_STATE.START;

         // Only the needed flag is tested here, whatever the migration state.
         if (stateInfo.getMigrationNeeded())
         {
            authenticateUserDuringMigration(start);
         }
         else
         {
            // Download records are synced with the database before either branch runs.
            DownloadManagerService.getInstance().syncSystemManagerWithDatabase();
            if (NetworkStateUtil.isNetworkOnline(activity))
            {
               authenticateUser();
            }
            else
            {
               // Offline with a logged-in user skips authentication: the login activity finishes
               // and MainActivity opens directly.
               activity.finish();
               activity.startActivity(new Intent(activity, MainActivity.class));
               OmnitureTracking.getInstance().trackScreen(OmnitureScreens.MY_COURSES_SCREEN, null);
            }
         }
      }
      else
      {
         // With nobody logged in, the login form replaces this fragment and is registered on the
         // activity.
         final LoginFragment fragment = LoginFragment.newInstance();
         activity.setLoginFragment(fragment);
         activity.switchFragment(fragment, "fade");
      }
   }

   private void postDelayGoNext()
   {

      // When SD card storage is selected, the directory is created and app state saved before the
      // delay starts.
      if (DraraTecApplication.getInstance().getAppStateInfo().getUseSDCardStorage())
      {
         SDCardTools.createSDCardDir();
         DraraTecApplication.getInstance().saveAppStateInfo();
      }

      new Handler().postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            // The fragment may be detached by the time the delay expires.
            if (getActivity() == null) return;
            // With no cached upgrade description, one is requested from the data fragment;
            // otherwise the cached one is checked right away.
            if (DraraTecApplication.getInstance().getForceUpgrade() == null)
               ((LoginActivity) getActivity()).getDataFragment().getForceUpgrade();
            else
               showHideForceUpgrade(null);
         }
      }, SPLASH_TIMEOUT);
   }

   @Override
   public void onAttach(Context inContext)
   {
      super.onAttach(inContext);
   }

   /**
    * Shows either the retry row or the progress bar, never both; INVISIBLE keeps their space in
    * the layout.
    */
   public void showRetryView(boolean inShow)
   {
      this.mRetryLayout.setVisibility(inShow ? View.VISIBLE : View.INVISIBLE);
      this.mProgressBar.setVisibility(inShow ? View.INVISIBLE : View.VISIBLE);
   }

   /**
    * Both splash dialogs continue to goToLogin when their button is pressed; other ids are
    * ignored.
    */
   @Override
   protected void OnSimpleErrorClick(int inId)
   {
      try
      {
         // 6: offline dialog, 9: connection required dialog
         if (inId == 6 || inId == 9)
         {
            goToLogin();
         }
      }
      catch (Exception e)
      {
         Error.handleException("OnSimpleErrorClick", e, SplashFragment.this);
      }

   }

   /**
    * Logs in again with the stored credentials through the host LoginActivity's data fragment.
    */
   private void authenticateUser()
   {
      AppStateInfo stateInfo = DraraTecApplication.getInstance().getAppStateInfo();

      LoginActivity activity = (LoginActivity) getActivity();
      activity.getDataFragment().userLogin(stateInfo.getUserLogin(), stateInfo.getUserPassword(), true, false);
   }

   /**
    * The wipe flag is passed inverted as the third argument and unchanged as the fourth.
    */
   private void authenticateUserDuringMigration(boolean inWipe)
   {
      AppStateInfo stateInfo = DraraTecApplication.getInstance().getAppStateInfo();

      LoginActivity activity = (LoginActivity) getActivity();
      activity.getDataFragment().keepUserLoggedAndMigrate(stateInfo.getUserLogin(), stateInfo.getUserPassword(),
            !inWipe, inWipe);
   }

   private class OnViewButtonClick
   implements View.OnClickListener
   {
      @Override
      public void onClick(View v)
      {
         // Retry restarts the delayed path when no upgrade description has been fetched; otherwise
         // it retries authentication directly.
         if (v.getId() == R.id.retry_button)
         {
            showRetryView(false);
            if (DraraTecApplication.getInstance().getForceUpgrade() == null)
               postDelayGoNext();
            else
               authenticateUser();
         }
      }
   }
}
