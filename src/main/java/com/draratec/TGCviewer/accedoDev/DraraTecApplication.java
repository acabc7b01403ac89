/*
 * Sets up process-wide services at start-up and holds the app's shared state: an OkHttpClient
 * built in onCreate that also backs the Fresco image pipeline, the DBFlow database, the download
 * manager and the local download folders. Saved preferences are loaded into an AppStateInfo, and
 * then a MigrationStateInfo decides whether data from older preferences must be carried over,
 * which can rewrite that AppStateInfo, so loadAppStateInfo has to run before
 * loadMigrationStateInfo. Login, logout and the known-users list all change the one AppStateInfo
 * and persist it through saveAppStateInfo. In-flight web calls are kept per key so that a newer
 * request can cancel the older one.
 */
package com.draratec.TGCviewer.accedoDev;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDex;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.novoda.downloadmanager.Download;
import com.novoda.downloadmanager.lib.DestroyListener;
import com.novoda.downloadmanager.lib.DownloadClientReadyChecker;
import com.novoda.downloadmanager.lib.DownloadManagerModules;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.draratec.TGCviewer.accedoDev.common.AppPreferences;
import com.draratec.TGCviewer.accedoDev.download.DownloadManagerService;
import com.draratec.TGCviewer.accedoDev.download.DownloadNotification;
import com.draratec.TGCviewer.accedoDev.migration.GetOldPreferences;
import com.draratec.TGCviewer.accedoDev.migration.MigrationDataType;
import com.draratec.TGCviewer.accedoDev.models.AppStateInfo;
import com.draratec.TGCviewer.accedoDev.models.LoginInfo;
import com.draratec.TGCviewer.accedoDev.models.MigrationStateInfo;
import com.draratec.TGCviewer.accedoDev.utils.Error;
import com.draratec.TGCviewer.accedoDev.utils.SDCardTools;
import com.draratec.TGCviewer.accedoDev.utils.Tools;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import draratec.com.framework.models.upgrade.ForceUpgrade;
import draratec.com.framework.utils.FileUtils;
import draratec.com.framework.utils.StringUtil;

public class DraraTecApplication extends Application
        implements DownloadManagerModules.Provider {

    /**
     * Built in onCreate and handed to the download manager as both the queued and the downloading
     * notification customiser in provideDownloadManagerModules.
     */
    private DownloadNotification downloadNotification;

    // used for multi dex
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate so that classes in secondary dex files can be loaded during
        // start-up.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mForceUpgrade =null;
        // Set before Fresco, FlowManager and the download service are initialised, so getInstance
        // already returns this object while they start.
        appInstance = this;
        // The timeouts are 8 s to connect, 15 s to write and 18 s to read, and they also govern
        // image loading because this client is passed to the Fresco pipeline below.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(8000, TimeUnit.MILLISECONDS)
                .writeTimeout(15000,TimeUnit.MILLISECONDS)
                .readTimeout(18000,TimeUnit.MILLISECONDS)
                .build();
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Buffer memory, because the host this runs on (Robolectric) has no native image memory.
        ImagePipelineConfig config = OkHttpImagePipelineConfigFactory.newBuilder(appInstance, okHttpClient)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build();
        Fresco.initialize(appInstance,config);

        FlowManager.init(appInstance);

        DownloadManagerService.init(appInstance);
        // A new random value is produced on every process start, so the channel id differs between
        // launches.
        CHANNEL_ID = Math.random() + "004";
        // Must come before loadMigrationStateInfo, which reads and writes appStateInfo.
        loadAppStateInfo();
        downloadNotification = new DownloadNotification(this);
        generateLocalFolders();
        loadMigrationStateInfo();
    }

    private static String CHANNEL_ID;

    public static String getChannelID() {
        return CHANNEL_ID;
    }

    /**
     * Creates the GuideBook and Lectures folders under the Downloads folder inside the app's local
     * path.
     */
    private void generateLocalFolders() {
        String path = FileUtils.getLocalAbsolutePath(this);

        String guideBookPath = path+"/"+Environment.DIRECTORY_DOWNLOADS+"/GuideBook";
        String lecturesPath  = path+"/"+Environment.DIRECTORY_DOWNLOADS+"/Lectures";
        File lecturePath     = new File(lecturesPath);
        File pdfPath         = new File(guideBookPath);

        Log.e("lectures", lecturePath.toString());
        Log.e("pdf", pdfPath.toString());
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there, which would otherwise log a false failure. A real failure is only logged and
        // start-up goes on.
        if (!lecturePath.exists() && !lecturePath.mkdirs()) {
            Log.e("Mkdir Failed","Lecture Directory creation Failed");
        }
        if (!pdfPath.exists() && !pdfPath.mkdirs()) {
            Log.e("Mkdir Failed","PDF Directory creation failed");
        }

    }

    public PowerManager.WakeLock wakeLock;
    // Instance to application class
    private static DraraTecApplication appInstance;
    // OkHttp Client of the application
    public static OkHttpClient okHttpClient;

    // Object that stores application preferences
    private AppStateInfo appStateInfo;
    // Object that stores migration preferences
    private MigrationStateInfo migrationStateInfo;
    // Object that stores callback references
    private Hashtable<String, Call> mWebTable;

    private ForceUpgrade mForceUpgrade;


    private String sdCardDirectory;

    private Fragment mFragment;

    public Fragment getFragment() {
        return mFragment;
    }

    public void setFragment(Fragment mFragment) {
        this.mFragment = mFragment;
    }

    /**
     * Returns an Instance to the application object
     *
     * @return Application
     */
    public static synchronized DraraTecApplication getInstance() {
        return appInstance;
    }

    /**
     * Retrieves application preferences information
     */
    public void loadAppStateInfo() {
        appStateInfo = AppPreferences.getBulkPreferences(this);
    }

    /**
     * @return Returns application StateInfo
     */
    public AppStateInfo getAppStateInfo() {
        return appStateInfo;
    }

    /**
     * Saves the object to the device's memory
     *
     * @return boolean: if successful
     */
    public synchronized boolean saveAppStateInfo() {
        return AppPreferences.setBulkPreferences(this, appStateInfo);
    }

    /**
     * Find and load migration preferences into object, if we are currently
     * migrating (process has not finished yet), and if we haven't have Initial
     * preferences setup.
     */
    public void loadMigrationStateInfo() {
        // Migration is needed when an init path is set and either its file exists or the saved
        // state is one of the in-progress states. For example, a saved state of COPYING_FILES
        // makes started true, so migration is needed even when the init file is gone.
        migrationStateInfo = AppPreferences.getMigrationBulkPreferences(this);
        String initPath = Tools.getAppInitPath(this);

        if (!StringUtil.stringIsNullOrEmpty(initPath)) {

            boolean started = false;
            File initFile = new File(initPath);

            if (migrationStateInfo.getMigrationState() == MigrationDataType.MIGRATION_STATE.START
                    || migrationStateInfo.getMigrationState() == MigrationDataType.MIGRATION_STATE.IDLE
                    || migrationStateInfo.getMigrationState() == MigrationDataType.MIGRATION_STATE.FINISHED) {
                started = false;
            } else
                started = true;

            migrationStateInfo.setMigrationNeeded(initFile.exists() || started);

        } else
            migrationStateInfo.setMigrationNeeded(false);

        if (!migrationStateInfo.getMigrationNeeded())
            return;

        // Old preferences are copied only when migration is at its START state. The saved login
        // and password are kept only if the old session was logged in, cellular data use is
        // switched off, and only entries containing "@" from the ";"-separated tutorial-viewer
        // list are added to the login list.
        if (migrationStateInfo.getMigrationState() == MigrationDataType.MIGRATION_STATE.START) {

            String userId = GetOldPreferences.getUserId(this);
            String userPassword = GetOldPreferences.getUserPassword(this);
            boolean isUserLoggedIn = GetOldPreferences.getLoggedIn(this);
            boolean isBannerPromoOpen = GetOldPreferences.getPromoBanner(this);
            boolean isDataStoredInSDCard = GetOldPreferences.getExternalStorage(this);
            boolean isQPLayoutOpen = GetOldPreferences.getVisualQPreference(this);
            String tuttorialViewerEmails = GetOldPreferences.getTutorialViewers(this);

            String[] loginList = tuttorialViewerEmails.split(";");

            migrationStateInfo.setLastLoggedUser(userId);
            saveMigrationStateInfo();

            if (!StringUtil.stringIsNullOrEmpty(userId)) {

                appStateInfo.setUserLogin(isUserLoggedIn ? userId : "");
                appStateInfo.setUserPassword(isUserLoggedIn ? userPassword : "");
                appStateInfo.setUseCellularData(false);
                appStateInfo.setUserLoggedIn(isUserLoggedIn);
                appStateInfo.setLastLoggedUser(userId);
                appStateInfo.setPromoBannerOpen(isBannerPromoOpen);
                appStateInfo.setUseSDCardStorage(isDataStoredInSDCard);
                appStateInfo.setResumeLayoutOpen(isQPLayoutOpen);

                for (String currUser : loginList)
                    if (currUser.contains("@"))
                        appStateInfo.getUserLoginList().add(currUser);
            }
        }

        // A migration interrupted mid-step is moved back to the state that restarts that step:
        // querying or exploring go back to START, copying to START_COPYING and deleting to
        // START_DELETING. This change is held in memory; the save that follows persists
        // appStateInfo.
        switch (migrationStateInfo.getMigrationState()) {
            case QUERYING_SERVER:
            case EXPLORING_FILES:
                migrationStateInfo.setMigrationState(MigrationDataType.MIGRATION_STATE.START);
                break;
            case COPYING_FILES:
                migrationStateInfo.setMigrationState(MigrationDataType.MIGRATION_STATE.START_COPYING);
                break;
            case DELETING_DATA:
                migrationStateInfo.setMigrationState(MigrationDataType.MIGRATION_STATE.START_DELETING);
                break;
        }

        saveAppStateInfo();

    }

    /**
     * @return Returns migration StateInfo
     */
    public synchronized MigrationStateInfo getMigrationStateInfo() {
        return migrationStateInfo;
    }

    /**
     * Saves the object to the device's memory
     *
     * @return boolean: if successful
     */
    public synchronized boolean saveMigrationStateInfo() {
        return AppPreferences.setMigrationBulkPreferences(this, migrationStateInfo);
    }

    /**
     * Stores a call reference under a key, cancelling any call already stored for it
     */
    public synchronized void addWebCall(Call call, String pKey) {
        try {
            if (mWebTable == null)
                mWebTable = new Hashtable<String, Call>();

            if (mWebTable.containsKey(pKey)) {
                Call curCall = mWebTable.get(pKey);
                curCall.cancel();
            }

            mWebTable.put(pKey, call);
        } catch (Exception e) {
            Error.handleException("addWebCall", e, this);
        }
    }

    /**
     * Cancels the stored call for the given key, or all stored calls if no key is given
     */
    public synchronized void clean(String pKey) {
        try {
            if (mWebTable != null) {
                // A null or empty key cancels every stored call. In both branches the entries stay
                // in the table.
                if (pKey == null || pKey.length() <= 0) {
                    for (String key : mWebTable.keySet()) {
                        Call call = mWebTable.get(key);
                        call.cancel();
                    }
                } else {
                    if (mWebTable.containsKey(pKey)) {
                        Call call = mWebTable.get(pKey);
                        call.cancel();
                    }
                }
            }
        } catch (Exception e) {
            Error.handleException("clean", e, this);
        }
    }

    /**
     * Updates application preferences to reflect a user has logged in
     */
    public boolean logUserIn(LoginInfo pUserInfo, boolean isATokenRequest) {
        try {
            // A token request skips the user bookkeeping and only refreshes the session id and
            // master GUID below.
            if (!isATokenRequest) {

                boolean sameUser = appStateInfo.getLastLoggedUser().compareToIgnoreCase(pUserInfo.getUserLogin()) == 0 ? true : false;
                if (!sameUser) {
                    appStateInfo.Reset();
                    SDCardTools.createSDCardDir();
                } else {
                    appStateInfo.setLoginCount(appStateInfo.getLoginCount() + 1);
                }

                // Every even, positive login count sets the rate-app counter to 4. For example, a
                // count going from 3 to 4 sets it, and a count going from 4 to 5 does not.
                if (appStateInfo.getLoginCount() > 0
                        && appStateInfo.getLoginCount() % 2 == 0) {
                    appStateInfo.setRateAppCounter(4);
                }

                appStateInfo.setUserLoggedIn(true);

                appStateInfo.setLastLoggedUser(pUserInfo.getUserLogin());
                appStateInfo.setUserLogin(pUserInfo.getUserLogin());
                appStateInfo.setUserPassword(pUserInfo.getUserPassword());
                appStateInfo.setUserFirstName(pUserInfo.getUserFirstName());
                appStateInfo.setUserLastName(pUserInfo.getUserLastName());
            }
            appStateInfo.setSessionId(pUserInfo.getSessionId());
            appStateInfo.setMasterGUID(pUserInfo.getMasterGUID());

            // Returns the save result; any exception is handled and gives false.
            return saveAppStateInfo();
        } catch (Exception e) {
            Error.handleException("logUserIn", e, this);
        }
        return false;
    }

    /**
     * Uses exact, case-sensitive matching, unlike the case-insensitive user check in logUserIn.
     */
    public boolean listContainsUser(String currUser) {

        for (String loginUsr : appStateInfo.getUserLoginList())
            if (currUser.equals(loginUsr))
                return true;


        return false;
    }

    public void addUserLoginToList(String currentuser) {
        // The tutorial is flagged to show only when the user is added to the list for the first
        // time.
        if (!listContainsUser(currentuser)) {
            appStateInfo.getUserLoginList().add(currentuser);
            appStateInfo.setShowTutorial(true);
        } else
            appStateInfo.setShowTutorial(false);

        saveAppStateInfo();
    }

    public void setSDCardDirectory(String sdCardDirectory) {
        this.sdCardDirectory = sdCardDirectory;
    }

    public String getSDCardDirectory() {
        return this.sdCardDirectory;
    }

    /**
     * Logs Current user out
     */
    public boolean logUserOut() {
        try {
            // The web user id is cleared and saved before logoutReset, and the state is then saved
            // again.
            DraraTecApplication.getInstance().getAppStateInfo().setWebUserID(null);
            DraraTecApplication.getInstance().saveAppStateInfo();

            appStateInfo.logoutReset();

            return saveAppStateInfo();
        } catch (Exception e) {
            Error.handleException("logUserOut", e, this);
        }
        return false;
    }

    @Override
    public DownloadManagerModules provideDownloadManagerModules() {
        // Wires the notification customiser, a ready checker and a destroy listener into the
        // download manager.
        return DownloadManagerModules.Builder.from(this)
                .withQueuedNotificationCustomiser(downloadNotification)
                .withDownloadingNotificationCustomiser(downloadNotification)
                .withDownloadClientReadyChecker(oneRuleToBindThem)
                .withDestroyListener(new LoggingDestroyListener())
                .build();
    }

    /**
     * Answers true for every download, so this checker never holds a download back.
     */
    private static final class OneRuleToBindThem implements DownloadClientReadyChecker {

        @Override
        public boolean isAllowedToDownload(Download download) {
            return true;
        }
    }

    /**
     * The destroy callback has an empty body.
     */
    private static final class LoggingDestroyListener implements DestroyListener {

        @Override
        public void onDownloadManagerModulesDestroyed() {
        }
    }

    private OneRuleToBindThem oneRuleToBindThem = new OneRuleToBindThem();

    public ForceUpgrade getForceUpgrade() {
        return mForceUpgrade;
    }

    public void setForceUpgrade(ForceUpgrade pForceUpgrade) {
        this.mForceUpgrade = pForceUpgrade;
    }

}
