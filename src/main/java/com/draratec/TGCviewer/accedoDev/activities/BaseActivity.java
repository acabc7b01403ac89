/*
 * Base activity for the app's screens. On creation it reads device-size flags from boolean
 * resources, locks orientation for phones and tablets except the listed activities, and registers
 * a connectivity receiver on every activity but LoginActivity. Fragments are swapped into
 * fragment_container by switchFragment and dialogs are shown by showCustomFragmentDialog. An error
 * dialog requested while paused is parked in mSimpleErrorInfo, kept across recreation through the
 * saved state, and shown on the next onResume. onStart and onStop, together with static focus and
 * back-press flags, decide when foreground and background analytics events are sent. Media and
 * download broadcasts are routed to the overridable hooks mediaMountEvent and updateDownloadEvent.
 */
package com.draratec.TGCviewer.accedoDev.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.adobe.mobile.Config;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureEvents;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.download.DownloadObserver;
import com.draratec.TGCviewer.accedoDev.fragments.ui.BaseDialogFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.BaseFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.SimpleErrorDialogFragment;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.utils.Error;
import com.draratec.TGCviewer.accedoDev.utils.Tools;

import java.util.List;

import draratec.com.framework.utils.StringUtil;

/**
 * <p>A basic implementation of the Activity class.
 *
 * <p>This class handles initialization, state changes and implements events for Activities.
 */
@SuppressWarnings("unused")
public class BaseActivity extends AppCompatActivity {

    /**
     * Values for switchFragment's animationType. The string is lower-cased before matching, so
     * "FADE" also selects the fade, while "none" or any other value gets no animation.
     */
    public static final String NO_ANIMATION = "none";
    public static final String FADE_ANIMATION = "fade";

    /**
     * Pending error dialog. showErrorDialog flags it while the activity is inactive and onResume
     * checks it. It is saved and restored under the key "ErrorDialogInfo".
     */
    private SimpleErrorDialogInfo mSimpleErrorInfo;
    /**
     * True between onResume and onPause. showErrorDialog uses it to choose between showing a
     * dialog now and deferring it.
     */
    private boolean mIsActive;
    /**
     * Read once in onCreate from R.bool resources, so they follow the resource qualifiers of the
     * configuration at creation. If a lookup throws, the flags not yet read stay false.
     */
    private boolean mIsTablet, mIsSw600, mIsSw720, mIsSw800;
    /**
     * Becomes the OK-button listener of every error dialog. onResume shows a deferred dialog only
     * while this is non-null.
     */
    private BaseFragment mCurrentFragment;

    /**
     * Stays null on LoginActivity, which is why onDestroy checks it before unregistering.
     */
    private ConnectionChangeReceiver mConnectionReceiver;
    /**
     * Created lazily by registerDownloadListener and set back to null by
     * unRegisterDownloadListener, so repeated register or unregister calls do nothing extra.
     */
    private DownloadObserver downloadObserver;
    private DownloadEventHandler mDownloadEventHandler;
    private MediaEventHandler mMediaEventHandler;

    /**
     * Assigned by subclasses. updateDownloadCloud returns early only when mDownloadCloud is null,
     * so mErrorCloud must be set whenever mDownloadCloud is.
     */
    protected ImageView mErrorCloud;
    protected ImageView mDownloadCloud;

    /**
     * mIsAppInBackground belongs to each instance. The two static flags are shared by all
     * activities, so the one being stopped sees the focus state left by the latest focus change in
     * any of them.
     */
    private boolean mIsAppInBackground;
    private static boolean isWindowFocused, isBackPressed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the analytics Config the application context before onResume starts lifecycle
        // collection.
        Config.setContext(this.getApplicationContext());
        try{
            mIsTablet = getResources().getBoolean(R.bool.isTablet);
            mIsSw600 = getResources().getBoolean(R.bool.isSw600);
            mIsSw720 = getResources().getBoolean(R.bool.isSw720);
            mIsSw800 = getResources().getBoolean(R.bool.isSw800);
            mSimpleErrorInfo = new SimpleErrorDialogInfo();

            // Phones lock to portrait except PlayerActivity and SettingsActivity. For example,
            // MainActivity on a phone is portrait, while PDFViewerActivity on a tablet matches
            // neither branch and stays unlocked.
            if(!mIsTablet && !(this instanceof PlayerActivity) && !(this instanceof SettingsActivity)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Smart Phones
            }
            // Tablets lock to sensor landscape except the player, PDF viewer and settings.
            if(mIsTablet && !(this instanceof PlayerActivity) && !(this instanceof PDFViewerActivity) && !(this instanceof SettingsActivity)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); // All Tablets
            }

            if(!(this instanceof LoginActivity)){
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                mConnectionReceiver = new ConnectionChangeReceiver();
                registerReceiver(mConnectionReceiver, filter);
            }
        }catch(Exception ex){
            Error.handleException("onCreate", ex, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.collectLifecycleData(this);
        // Set before the deferred-dialog check. showCustomFragmentDialog itself does not test it.
        mIsActive = true;
        // A deferred dialog shows only when a current fragment exists to act as its listener;
        // otherwise it waits for a later resume. The show flag is not cleared here, so each resume
        // shows it again until resetSimpleErrorDialog runs.
        if(mSimpleErrorInfo.getShowErrorDialog() && mCurrentFragment != null){
            SimpleErrorDialogFragment dialog = SimpleErrorDialogFragment.newInstance(mSimpleErrorInfo);
            dialog.setOkButtonListener(mCurrentFragment);
            showCustomFragmentDialog(dialog);
        }
        // The media receiver is registered only while resumed and unregistered in onPause.
        registerSDCardListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first, so showErrorDialog calls that arrive after pausing are deferred.
        mIsActive = false;
        Config.pauseCollectingLifecycleData();
        unRegisterSDCardListener();
    }

    /**
     * Maps the download state to the clouds. 0 hides both; 1 animates and shows the download
     * cloud; 2 stops the animation and shows only the error cloud. Any other value stops the
     * animation and hides both through the block below. For example, state 2 leaves mDownloadCloud
     * GONE and mErrorCloud VISIBLE.
     */
    public void updateDownloadCloud(){
        if(mDownloadCloud == null)
            return;

        int state = DownloadManagerService.getInstance().isDownloading();

        switch(state){
            case 0: //No download in process
                mErrorCloud.setVisibility(View.GONE);
                mDownloadCloud.setVisibility(View.GONE);
                ((AnimationDrawable) mDownloadCloud.getBackground()).stop();
                break;

            case 1: //Currently downloading
                ((AnimationDrawable)mDownloadCloud.getBackground()).start();
                break;

            case 2: //Download error
                ((AnimationDrawable)mDownloadCloud.getBackground()).stop();
                break;

            default:
                ((AnimationDrawable)mDownloadCloud.getBackground()).stop();
                break;
        }

        // Visibility for state 0 is already set in its case.
        if(state != 0){
            mDownloadCloud.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
            mErrorCloud.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tags the fragment with getTagName so it can later be found by tag. A commit after the state
     * is saved throws IllegalStateException, which the catch passes to Error.handleException.
     */
    public void switchFragment(BaseFragment newFragment, String animationType) {

        try{
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Null or empty means no animation. The four resources cover enter, exit, pop-enter
            // and pop-exit.
            if (!StringUtil.stringIsNullOrEmpty(animationType)) {
                switch (animationType.toLowerCase()) {
                    case FADE_ANIMATION:
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                        break;

                    default:
                        break;
                }
            }
            // Replace whatever is in the fragment_container view with this fragment
            transaction.replace(R.id.fragment_container, newFragment, newFragment.getTagName());
            // commit is asynchronous, so the fragment is not attached yet when this returns.
            transaction.commit();
        }catch(Exception ex){
            Error.handleException("switchFragment", ex, this);
        }
    }

    /**
     * Overload for plain fragments, which get no tag. A BaseFragment argument binds to the more
     * specific overload above.
     */
    public void switchFragment(Fragment newFragment, String animationType) {

        try{
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if(!StringUtil.stringIsNullOrEmpty(animationType)) {
                switch (animationType.toLowerCase()) {
                    case FADE_ANIMATION:
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                        break;

                    default:
                        break;
                }
            }
            // Replace whatever is in the fragment_container view with this fragment
            transaction.replace(R.id.fragment_container, newFragment);
            transaction.commit();
        }catch(Exception ex){
            Error.handleException("switchFragment", ex, this);
        }
    }

    /**
     * Off the UI thread the work is posted to it; on the UI thread runOnUiThread runs it
     * immediately.
     */
    public void showCustomFragmentDialog(final BaseDialogFragment newFragment) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // DialogFragment.show() will take care of adding the fragment
                    // in a transaction.  We also want to remove any currently showing
                    // dialog, so make our own transaction and take care of that here.
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();

                    // An existing fragment with the same tag is dismissed and removed so two
                    // copies do not stack. The cast requires it to be a DialogFragment.
                    Fragment frag = fm.findFragmentByTag(newFragment.getTagName());
                    if (frag != null) {
                        ((DialogFragment) frag).dismiss();
                        transaction.remove(frag);
                    }

                    // Putting the transaction on the back stack lets a back press pop the dialog.
                    transaction.addToBackStack(null);
                    // Create and show the dialog.
                    newFragment.show(transaction, newFragment.getTagName());
                }
            });
        }catch(Exception ex){
            Error.handleException("showCustomFragmentDialog", ex, this);
        }
    }

    /**
     * While active the dialog shows at once. Otherwise the info replaces any earlier pending one,
     * so only the latest error is deferred.
     */
    public void showErrorDialog(SimpleErrorDialogInfo eInfo){
        try {
            if(mIsActive){
                SimpleErrorDialogFragment dialog = SimpleErrorDialogFragment.newInstance(eInfo);
                dialog.setOkButtonListener(mCurrentFragment);
                // Ids 6 and 8 make the dialog non-cancelable, so back presses and outside touches
                // do not dismiss it.
                if(eInfo.getId() == 6 || eInfo.getId() == 8){
                    dialog.setCancelable(false);
                }
                showCustomFragmentDialog(dialog);
            }else{
                mSimpleErrorInfo = eInfo;
                mSimpleErrorInfo.setShowErrorDlg(true);
            }
        }catch(Exception ex){
            Error.handleException("showErrorDialog", ex, this);
        }
    }

    public BaseFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * Must be set for deferred error dialogs to appear on resume.
     */
    public void setCurrentFragment(BaseFragment currentFragment) {
        this.mCurrentFragment = currentFragment;
    }

    /**
     * Method to retrieve the device size from the boolean resources
     * @return true if the device is a tablet regardless what sub-type it is
     */
    public boolean isTablet(){
        return mIsTablet;
    }

    /**
     * Method to retrieve the device size from the boolean resources
     * @return true if the device is a Sw600 tablet
     */
    public boolean isSw600() {
        return mIsSw600;
    }

    /**
     * Method to retrieve the device size from the boolean resources
     * @return true if the device is a Sw720 tablet
     */
    public boolean isSw720() {
        return mIsSw720;
    }

    /**
     * Method to retrieve the device size from the boolean resources
     * @return true if the device is a Sw800 tablet
     */
    public boolean isSw800() {
        return mIsSw800;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match onRestoreInstanceState so a pending dialog survives recreation.
        outState.putParcelable("ErrorDialogInfo", mSimpleErrorInfo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onStart and before onResume, so onResume checks the restored info.
        mSimpleErrorInfo = savedInstanceState.getParcelable("ErrorDialogInfo");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(mConnectionReceiver != null){
            unregisterReceiver(mConnectionReceiver);
        }
        try{
            // The same clean call runs in onBackPressed, so it can run twice for one class name.
            DraraTecApplication.getInstance().clean(this.getClass().getName());
        }catch(Exception ex){
            Error.handleException("onDestroy", ex, this);
        }
    }

    @Override
    protected void onStart() {
        // Checked before super.onStart.
        applicationWillEnterForeground();
        super.onStart();
    }

    private void applicationWillEnterForeground() {
        // The event fires only after this instance marked itself backgrounded in onStop. The field
        // starts false, so a first start sends nothing.
        if (mIsAppInBackground) {
            mIsAppInBackground = false;
            //Omniture
            OmnitureTracking.getInstance().trackEvent(OmnitureEvents.APP_CAME_TO_FOREGROUND_EVENT, null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        applicationDidEnterBackground();
    }

    private void applicationDidEnterBackground() {
        // Backgrounding is reported only when the latest focus change in any activity left the
        // static flag false.
        if (!isWindowFocused) {
            mIsAppInBackground = true;

            // SettingsActivity still marks itself backgrounded but sends no event.
            if (!(this instanceof SettingsActivity)){
                OmnitureTracking.getInstance().trackEvent(OmnitureEvents.APP_SENT_TO_BACKGROUND_EVENT, null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses from MainActivity and LoginActivity are not flagged, so their onStop can
        // report backgrounding.
        if(!(this instanceof MainActivity) && !(this instanceof LoginActivity)){
            isBackPressed = true;
        }
        // Cleaning happens before super.onBackPressed, which may finish the activity.
        DraraTecApplication.getInstance().clean(this.getClass().getName());
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        isWindowFocused = hasFocus;

        // After a flagged back press, the next focus loss counts as focused, so the following
        // onStop skips the background event. Resetting the flag limits this to one focus loss.
        if (isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void resetSimpleErrorDialog(){
        // Restores the same default instance that onCreate starts from.
        mSimpleErrorInfo = new SimpleErrorDialogInfo();
    }

    public void appLogout(){
        try{

            // Logout runs for every activity, LoginActivity included; only the navigation below is
            // skipped for it.
            DraraTecApplication.getInstance().logUserOut();

            if(this instanceof LoginActivity)
                return;

            finish();

            Intent myIntent = new Intent(this, LoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP reuses a LoginActivity already in the task and clears the
            // activities above it instead of stacking a new one.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);

        }catch(Exception ex){
            Error.handleException("appLogout", ex, this);
        }
    }


    /**
     * Only ACTION_MEDIA_UNMOUNTED acts, showing a toast when SD card storage is in use; the other
     * actions do nothing. Switching on a null action throws a NullPointerException. Subclasses may
     * override this hook.
     */
    protected void mediaMountEvent(Intent intent) {
        if (intent != null) {
            String intentAction = intent.getAction();
            switch (intentAction) {
                case Intent.ACTION_MEDIA_MOUNTED:
                    break;

                case Intent.ACTION_MEDIA_REMOVED:
                case Intent.ACTION_MEDIA_BAD_REMOVAL:
                case Intent.ACTION_MEDIA_EJECT:
                case Intent.ACTION_MEDIA_UNMOUNTED:
                    if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                        // warn the user about the SD card removal
                        if (DraraTecApplication.getInstance().getAppStateInfo().getUseSDCardStorage()) {
                            Tools.showCustomToast(this, getString(R.string.sdcard_removal_warning));
                            //TODO: Do we want to check for device storage space and automatically change the location to device?
                            //TODO: Do we want to error the current download? Or just not create any more files?
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The action string must match the one the download broadcasts use. The observer is built with
     * this activity.
     */
    protected void registerDownloadListener() {
        try {
            if (mDownloadEventHandler == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.draratec.TGCviewer.accedoDev.common.DOWNLOAD_EVENT");
                mDownloadEventHandler = new DownloadEventHandler();
                registerReceiver(mDownloadEventHandler, filter);
            }
            if (downloadObserver == null) {
                downloadObserver = new DownloadObserver(this);
            }
        } catch (Exception ex) {
            Error.handleException("registerDownloadListener", ex, this);
        }
    }

    protected void unRegisterDownloadListener() {
        try {
            if (mDownloadEventHandler != null) {
                unregisterReceiver(mDownloadEventHandler);
                mDownloadEventHandler = null;
            }
            if (downloadObserver != null) {
                // Polling is stopped before the reference is dropped.
                downloadObserver.stopPolling();
                downloadObserver = null;
            }
        } catch (Exception ex) {
            Error.handleException("unRegisterDownloadListener", ex, this);
        }
    }

    private void registerSDCardListener() {
        try {
            if (mMediaEventHandler == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_MEDIA_REMOVED);
                filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
                filter.addAction(Intent.ACTION_MEDIA_EJECT);
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                // Media intents carry file URI data, and a filter with no data scheme does not
                // match intents that have data.
                filter.addDataScheme("file");
                mMediaEventHandler = new MediaEventHandler();
                registerReceiver(mMediaEventHandler, filter);
            }
        } catch (Exception ex) {
            Error.handleException("registerSDCardListener", ex, this);
        }
    }

    /**
     * Also called from onPause. Once the field is null, further calls do nothing.
     */
    public void unRegisterSDCardListener() {
        try {
            if (mMediaEventHandler != null) {
                unregisterReceiver(mMediaEventHandler);
                mMediaEventHandler = null;
            }
        } catch (Exception ex) {
            Error.handleException("unRegisterSDCardListener", ex, this);
        }
    }

    /**
     * Returns the first visible fragment in FragmentManager order, which may be a dialog rather
     * than the container fragment, or null if none is visible.
     */
    public Fragment getVisibleFragment(){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null){
            for(Fragment fragment : fragments){
                if(fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    protected void isActiveNetworkConnection(boolean isActive){
        //Do nothing
    }

    /**
     * Called by DownloadEventHandler for each download broadcast. The default ignores it.
     */
    protected void updateDownloadEvent(Intent intent){
        //Do nothing
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Activities receive this only for changes declared in the manifest's configChanges.
        super.onConfigurationChanged(newConfig);
    }

    public boolean getIsActive() {
        return mIsActive;
    }

    /**
     * Inner, not static, so it can call the activity's mediaMountEvent. Receivers registered
     * without a handler run on the main thread.
     */
    private class MediaEventHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mediaMountEvent(intent);
        }
    }

    /**
     * Passes each download broadcast to updateDownloadEvent for subclasses to handle.
     */
    private class DownloadEventHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateDownloadEvent(intent);
        }
    }
}
