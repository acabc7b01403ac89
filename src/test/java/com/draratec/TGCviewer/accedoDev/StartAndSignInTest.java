/*
 * Robolectric tests that drive the app through the AppDriver rule `d`, which starts it, types into
 * and clicks views named by id, waits for texts or activities within a time limit, and lists the
 * texts on screen. Each test first shapes the stored state through the DraraTecApplication
 * singleton or, for migration, through an Application subclass picked by @Config. Then it walks
 * one job on screen and checks the visible texts, the current activity, the saved AppStateInfo and
 * the server's own answer to the session. The helpers at the end compose the steps the tests
 * share, above all assertDialog, which waits for a message and closes it with OK.
 */
package com.draratec.TGCviewer.accedoDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.draratec.TGCviewer.accedoDev.activities.LoginActivity;
import com.draratec.TGCviewer.accedoDev.activities.MainActivity;
import com.draratec.TGCviewer.accedoDev.activities.MigrationActivity;
import com.draratec.TGCviewer.accedoDev.activities.TutorialActivity;
import com.draratec.TGCviewer.accedoDev.fragments.ui.EULAFragment;
import com.draratec.TGCviewer.accedoDev.migration.GetOldPreferences;
import com.draratec.TGCviewer.accedoDev.migration.MigrationDataType;
import com.draratec.TGCviewer.accedoDev.models.AppStateInfo;
import com.draratec.TGCviewer.accedoDev.utils.Tools;
import com.novoda.downloadmanager.lib.DownloadManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import draratec.com.framework.business.download.DownloadsBusiness;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.utils.FileUtils;

/**
 * Issue 10: the start and the jobs that work from it (start, sign in, forgot password, create
 * account, tutorial, migration, sign out), through the app as its host runs it, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    /**
     * The account the server is expected to know; tests pass other emails and passwords to get its
     * refusals.
     */
    private static final String EMAIL = "student@example.com";
    private static final String PASSWORD = "learn123";
    /**
     * A text found only on the sign-in screen, so waiting for it means that screen is shown.
     */
    private static final String SIGN_IN_SCREEN = "Forgot your password?";

    /**
     * JUnit needs a public rule field; a new driver is made for each test because JUnit makes a
     * new instance per test method.
     */
    @Rule
    public final AppDriver d = new AppDriver();

    // job 1: start

    @Test
    public void startSetsUpTheAppAndSignsARememberedUserStraightIn() throws Exception {
        // Checked before d.start(), so the folders must come from creating the application, which
        // Robolectric does before each test method.
        File downloads = new File(AppDriver.app().getFilesDir(), "Download");
        assertTrue(new File(downloads, "Lectures").isDirectory() && new File(downloads, "GuideBook").isDirectory());

        // Saved before start, so the start finds a remembered user and signs in without the
        // sign-in screen.
        rememberUser(PASSWORD);
        // A one-element array, because the lambda may only capture effectively final locals; `|=`
        // keeps it true once any check saw the sign-in text.
        boolean[] signInShown = {false};
        assertTrue(d.start().texts().contains("Course Viewer"));
        assertTrue(d.waitFor(() -> {
            signInShown[0] |= d.texts().contains(SIGN_IN_SCREEN);
            return d.current() instanceof MainActivity;
        }, 10000));
        assertFalse(signInShown[0]);
        assertTrue(d.waitForText("38 Courses", 10000));
        // A 200 means the session id the app stored is one the server accepts.
        assertEquals(200, AppDriver.serverRequest("/api/user/progress?sessionId=" + state().getSessionId(), null).getResponseCode());
    }

    @Test
    public void aRememberedUserWhosePasswordNoLongerWorksIsSignedOutWithoutADialog() {
        // A stored password the server no longer takes, so the automatic sign-in fails.
        rememberUser("old-password");
        d.start();
        assertTrue(d.waitForText(SIGN_IN_SCREEN, 10000));
        // The sign-in screen must come without the wrong-password message that a typed sign-in
        // shows.
        assertFalse(d.texts().contains("The password you entered is incorrect. Please try again."));
        assertFalse(state().isUserLoggedIn());
    }

    @Test
    public void aVersionTheServerRefusesGetsTheBlockingDialog() {
        // the version installed, whatever the code spells
        shadowOf(AppDriver.app().getPackageManager()).getInternalMutablePackageInfo(AppDriver.app().getPackageName()).versionName = "6.1.4";
        // setBadVersions returns the list it replaced, and the finally block puts that list back
        // so later tests start with the server unchanged.
        String before = AppDriver.backend().setBadVersions("android", "6.0.0, 6.1.4");
        try {
            d.start();
            assertTrue(d.waitForText("This version is no longer supported. Please install the latest version.", 10000));
            // Back must not close this dialog; the next line checks it is still there.
            d.back();
            assertTrue(d.texts().contains("This version is no longer supported. Please install the latest version."));
            d.click("force_upgrade_ok_button");
            // No current activity after OK, so OK ends the app rather than going on.
            assertEquals(null, d.current());
        } finally {
            AppDriver.backend().setBadVersions("android", before);
        }
    }

    @Test
    public void offlineWithNoUserTheConnectionIsRequired() {
        d.start(-1);
        assertTrue(d.waitForText("Please connect to the internet to sign in.", 10000));
        d.click("ok_button");
        assertTrue(d.waitForText(SIGN_IN_SCREEN, 10000));
    }

    @Test
    public void offlineWithASignedInUserTheOfflineDialogLeadsToMyCourses() {
        // A signed-in user with no stored password and nothing saved is enough for the offline
        // dialog.
        state().setUserLoggedIn(true);
        state().setUserLogin(EMAIL);
        d.start(-1);
        assertTrue(d.waitForText("You can watch and listen to your downloaded lectures.", 10000));
        d.back();
        assertTrue(d.texts().contains("You can watch and listen to your downloaded lectures."));
        d.click("ok_button");
        assertTrue(d.waitForActivity(MainActivity.class, 10000));
    }

    // job 2: sign in

    @Test
    public void theSeededAccountSignsInThroughTheTutorialToMyCourses() throws Exception {
        d.signIn(EMAIL, PASSWORD);
        assertTrue(d.waitForActivity(TutorialActivity.class, 10000));
        d.click("back_button");
        assertTrue(d.waitForActivity(MainActivity.class, 10000));
        assertTrue(d.waitForText("38 Courses", 10000));
        assertTrue(state().isUserLoggedIn());
        assertEquals(EMAIL, state().getLastLoggedUser());
        assertFalse(state().getShowTutorial());
        assertEquals(200, AppDriver.serverRequest("/api/user/progress?sessionId=" + state().getSessionId(), null).getResponseCode());
    }

    @Test
    public void aSignInAnsweredJustAsTheScreenIsMadeAgainGoesOnFromTheNewScreen() throws Exception {
        // Signs in with the known account; the tutorial is expected next.
        d.signIn(EMAIL, PASSWORD);
        // the answer is in: its work waits for the main thread, which makes the screen again first
        Thread.sleep(2000);
        // recreate returns the new LoginActivity, and the sign-in must finish from it: the
        // tutorial opens and the new screen is finishing.
        LoginActivity again = (LoginActivity) d.recreate();
        assertTrue(d.waitForActivity(TutorialActivity.class, 10000));
        assertTrue(again.isFinishing());
    }

    @Test
    public void answersThatAreNoJsonShowTheGeneralMessageAndTheSignInGoesOn() throws Exception {
        openCreateAccount();
        // Each path is answered with the status code given, so create and forgot get error answers
        // while progress still gets 200; it is stopped in finally so no later test meets it.
        HttpServer pages = AppDriver.proxy(0, Map.of("/api/user/create", 400, "/api/user/forgot", 403, "/api/user/progress", 200));
        try {
            fillAccount("ada@example.com", "Ada", "Lovelace", "secret1", "secret1", true);
            assertDialog("Something went wrong. Please try again later.");
            d.back();
            assertTrue(d.waitForText(SIGN_IN_SCREEN, 10000));
            d.type("edit_login_email", EMAIL).click("forgot_password_button");
            assertDialog("Something went wrong. Please try again later.");
            // The email typed for forgot-password stays in its field, so only the password is
            // typed before signing in.
            d.type("edit_login_password", PASSWORD).click("login_button");
            assertTrue(d.waitForActivity(TutorialActivity.class, 10000));
        } finally {
            pages.stop(0);
        }
    }

    @Test
    public void aWrongPasswordAnUnknownEmailAndAnEmptyFieldEachGetTheirMessage() {
        // Each case leaves the screen open: the email field keeps its last value, so typing an
        // empty password alone gives the empty-field message.
        d.signIn(EMAIL, "wrong-password");
        assertDialog("The password you entered is incorrect. Please try again.");
        d.type("edit_login_email", "nobody@example.com").type("edit_login_password", PASSWORD).click("login_button");
        assertDialog("This email address is not registered. Please check it or create an account.");
        d.type("edit_login_password", "").click("login_button");
        assertDialog("Please fill in all the fields.");
        assertTrue(d.current() instanceof LoginActivity);
        assertFalse(state().isUserLoggedIn());
    }

    // job 3: forgot password

    @Test
    public void forgotPasswordAnswersAKnownAndAnUnknownEmail() {
        d.start().waitForText(SIGN_IN_SCREEN, 10000);
        d.type("edit_login_email", EMAIL).click("forgot_password_button");
        assertDialog("We have sent you an email with instructions to reset your password.");
        d.type("edit_login_email", "nobody@example.com").click("forgot_password_button");
        assertDialog("No account uses this email address.");
    }

    // job 4: create account

    @Test
    public void aNewAccountIsCreatedOnTheServerAndSignsIn() {
        // A random UUID makes an email no earlier run could have registered.
        String email = "new-" + UUID.randomUUID() + "@example.com";
        openCreateAccount();
        fillAccount(email, "Ada", "Lovelace", "secret1", "secret1", true);
        assertDialog("Your account has been created. Please sign in.");
        assertTrue(d.waitForText(SIGN_IN_SCREEN, 10000));
        d.type("edit_login_email", email).type("edit_login_password", "secret1").click("login_button");
        assertTrue(d.waitForActivity(TutorialActivity.class, 10000));
        assertEquals(email, state().getUserLogin());
        assertTrue(state().isUserLoggedIn());
    }

    @Test
    public void eachLocalRuleAndTheServerAnswerAnExistingEmail() {
        openCreateAccount();
        // Each row is email, first name, last name, password, confirm and expected message, and
        // each breaks one local rule: no email, no @, 4 characters against the minimum of 5, a
        // space, and a confirm that differs only in case.
        String[][] rules = {
                {"", "Ada", "Lovelace", "secret1", "secret1", "Please fill in all the fields."},
                {"ada.example.com", "Ada", "Lovelace", "secret1", "secret1", "Please enter a valid email address."},
                {"ada@example.com", "Ada", "Lovelace", "abcd", "abcd", "The password must have at least 5 characters."},
                {"ada@example.com", "Ada", "Lovelace", "sec ret", "sec ret", "The password must not contain spaces."},
                {"ada@example.com", "Ada", "Lovelace", "secret1", "Secret1", "The passwords do not match."},
        };
        // The form stays open after each dialog, and fillAccount types over the last row's values.
        for (String[] rule : rules) {
            fillAccount(rule[0], rule[1], rule[2], rule[3], rule[4], true);
            assertDialog(rule[5]);
        }
        // Passing false makes fillAccount untick the box, so only the terms rule fails.
        fillAccount("ada@example.com", "Ada", "Lovelace", "secret1", "secret1", false);
        assertDialog("Please accept the Terms and Conditions and the Privacy Policy.");
        // EMAIL is the account the server already has, so only the server can refuse it.
        fillAccount(EMAIL, "Sam", "Student", "secret1", "secret1", true);
        assertDialog("An account with this email address already exists.");
    }

    /** real text layout, to touch a phrase of the text **/
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTermsAndPrivacyPagesOpenFromAssets() throws Exception {
        openCreateAccount();
        // The touched phrase picks the page, and the asset URL it loads is returned.
        assertEquals("file:///android_asset/eula/t&c_android.html", openEula("Terms and Conditions"));
        d.click("close_button");
        assertEquals("file:///android_asset/eula/tgcPrivacyPolicy.html", openEula("Privacy Policy"));
        // open throws an IOException if the asset is not packaged, so this checks both pages
        // exist.
        AppDriver.app().getAssets().open("eula/t&c_android.html").close();
        AppDriver.app().getAssets().open("eula/tgcPrivacyPolicy.html").close();
    }

    // job 5: tutorial

    @Test
    public void theTutorialPagesGoNextBackAndClose() {
        openCreateAccount();
        // The link on the create-account screen opens the tutorial without signing in.
        d.click("learn_more_link");
        assertTrue(d.waitForActivity(TutorialActivity.class, 10000));
        assertTrue(d.texts().containsAll(Arrays.asList("Welcome! Take a short tour of the app.", "No Thanks", "Begin Tour")));
        // The idle lets the page change settle before the texts are read.
        d.click("next_button").idle(500);
        assertTrue(d.texts().containsAll(Arrays.asList("My Courses shows every course you own.", "Back", "Next")));
        assertFalse(d.texts().contains("Welcome! Take a short tour of the app."));
        // Next then back lands on the second page again.
        d.click("next_button").idle(500).click("back_button").idle(500);
        assertTrue(d.texts().contains("My Courses shows every course you own."));
        d.click("close_button");
        // Closing returns to the screen the tutorial was opened from.
        assertTrue(d.waitForActivity(LoginActivity.class, 10000));
        assertTrue(d.texts().contains("Create Account"));
    }

    // job 16: migration

    /** an install of the older app: its preferences, marker file and downloads are there when the app starts **/
    public static class OlderInstall extends DraraTecApplication {
        /**
         * The older app's data is written before super.onCreate, so the app's own start finds it;
         * commit writes it at once.
         */
        @Override
        public void onCreate() {
            getSharedPreferences(GetOldPreferences.PREFERENCES_FILE, MODE_PRIVATE).edit().putString("userId", EMAIL)
                    .putString("userPassword", PASSWORD).putBoolean("loggedIn", true)
                    .putString("tutorialViewers", EMAIL + ";").commit();
            try {
                // The marker file the app checks to decide a migration is needed.
                new File(Tools.getAppInitPath(this)).createNewFile();
                File old = new File(getFilesDir(), MigrationActivity.OLD_DOWNLOADS_FOLDER);
                old.mkdirs();
                // Two old downloads with different bytes: 101/10101 is expected to be kept and
                // 999/99901 left out, and the bytes show which file was copied.
                Files.write(new File(old, "101_10101_Video.mp4").toPath(), new byte[]{1, 2, 3});
                Files.write(new File(old, "999_99901_Video.mp4").toPath(), new byte[]{4});
            } catch (IOException e) {
                // onCreate cannot throw a checked exception, so it is wrapped.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    @Config(application = OlderInstall.class)
    public void anOlderInstallIsMigratedAndItsDownloadsAreFinishedDownloads() throws Exception {
        // The flag is already set when the application is created, before any screen opens.
        assertTrue(app().getMigrationStateInfo().getMigrationNeeded());
        d.start();
        assertTrue(d.waitForActivity(MigrationActivity.class, 10000));
        assertTrue(d.waitForActivity(MainActivity.class, 10000));

        // one finished download: the file of the course the user owns, copied; the other left out
        List<Download> rows = new DownloadsBusiness().getDownloadList(null);
        // Exactly one row: only the file of the owned course became a download.
        assertEquals(1, rows.size());
        // The download id is the lecture name made from the same three parts as the old file name.
        assertEquals(FileUtils.getLectureName("101", "10101", "Video"), rows.get(0).getDownloadId());
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, (int) rows.get(0).getStatus());
        // The row's file holds the bytes of the old 101 file, so it was copied, not rewritten.
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(rows.get(0).getFileUri()).toPath())));
        // The marker and the old folder are gone, so a later start has nothing to migrate.
        assertFalse(new File(Tools.getAppInitPath(app())).exists());
        assertFalse(new File(app().getFilesDir(), MigrationActivity.OLD_DOWNLOADS_FOLDER).exists());
        assertEquals(MigrationDataType.MIGRATION_STATE.FINISHED, app().getMigrationStateInfo().getMigrationState());

        // the next start needs no migration
        app().loadMigrationStateInfo();
        // After the state is loaded again, as a later start would, no migration is needed.
        assertFalse(app().getMigrationStateInfo().getMigrationNeeded());
    }

    // job 18: sign out

    @Test
    public void signOutFromSettingsEndsTheSessionAndShowsTheSignInScreen() throws Exception {
        // Signs in and reaches My Courses before the settings are used.
        d.toMyCourses();
        // Kept, because after sign-out it is checked against the server.
        String session = state().getSessionId();
        d.click("settings_button").idle(500);
        assertTrue(d.texts().containsAll(Arrays.asList("Manage Downloads", "Sign Out")));
        d.click("settings_sign_out");
        assertTrue(d.texts().contains("Do you want to sign out?"));
        d.click("ok_button");
        assertTrue(d.waitForActivity(LoginActivity.class, 10000));
        assertTrue(d.waitForText(SIGN_IN_SCREEN, 10000));
        assertFalse(state().isUserLoggedIn());
        // A 403 shows the server ended this session too, not just the app.
        assertEquals(403, AppDriver.serverRequest("/api/user/progress?sessionId=" + session, null).getResponseCode());
    }

    @Test
    public void aSessionTheServerEndedForcesTheSignOut() throws Exception {
        d.toMyCourses();
        // The session is ended on the server behind the app's back; the filter click is the next
        // call that meets the refusal.
        AppDriver.serverPost("/api/user/logout", "{\"email\":\"" + EMAIL + "\",\"sessionId\":\"" + state().getSessionId() + "\"}");
        d.click("video_filter_button");
        assertDialog("Your session has expired. Please sign in again.");
        assertTrue(d.waitForText(SIGN_IN_SCREEN, 10000));
        assertTrue(d.current() instanceof LoginActivity);
        assertFalse(state().isUserLoggedIn());
    }

    // helpers

    private static DraraTecApplication app() {
        return DraraTecApplication.getInstance();
    }

    private static AppStateInfo state() {
        return app().getAppStateInfo();
    }

    /** the state a sign-in of the user left, with the password then stored **/
    private static void rememberUser(String password) {
        // Sets the fields a sign-in leaves, adds EMAIL to the login list and saves it all so the
        // start reads it.
        state().setUserLoggedIn(true);
        state().setUserLogin(EMAIL);
        state().setUserPassword(password);
        state().setLastLoggedUser(EMAIL);
        state().getUserLoginList().add(EMAIL);
        app().saveAppStateInfo();
    }

    /** the dialog shows the message; its OK closes it **/
    private void assertDialog(String message) {
        // d.describe() is the failure message, so a missing dialog reports what the screen showed.
        assertTrue(d.describe(), d.waitForText(message, 10000));
        // The short idle lets the dialog close before the message is checked gone.
        d.click("ok_button").idle(200);
        assertFalse(d.texts().contains(message));
    }

    private void openCreateAccount() {
        // The wait's result is not asserted here; the next wait on "Create Account" catches a
        // screen that never came.
        d.start().waitForText(SIGN_IN_SCREEN, 10000);
        d.click("create_account_link");
        assertTrue(d.waitForText("Create Account", 10000));
    }

    private void fillAccount(String email, String first, String last, String password, String confirm, boolean terms) {
        d.type("edit_email", email).type("edit_first_name", first).type("edit_last_name", last)
                .type("edit_password", password).type("edit_confirm_password", confirm);
        // A click toggles the box, so it is clicked only when its state differs from the one
        // wanted.
        if (((android.widget.CheckBox) d.view("checkbox_terms")).isChecked() != terms)
            d.click("checkbox_terms");
        d.click("create_account_button");
    }

    /** touches the phrase in the terms text; returns the page the dialog's web view loads **/
    private String openEula(String phrase) {
        TextView terms = (TextView) d.view("text_terms");
        Layout layout = terms.getLayout();
        // Two characters into the phrase, so the touch lands inside it and not on its edge.
        int offset = terms.getText().toString().indexOf(phrase) + 2;
        // The character's x in the layout plus the left padding gives its place in the view.
        float x = layout.getPrimaryHorizontal(offset) + terms.getTotalPaddingLeft();
        // One pixel below the top of the character's line, plus the top padding, is inside that
        // line.
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + 1 + terms.getTotalPaddingTop();
        // A down and an up at the same point make a tap, which the view passes to the span under
        // it.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            terms.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
        d.idle(300);
        assertTrue(d.describe(), d.texts().contains(phrase));
        // the host's web view loads nothing: the page is told it finished, as a device's would be
        WebView web = null;
        // Finds the web view of the EULAFragment on the current activity; if there is none, web
        // stays null.
        for (Fragment fragment : ((FragmentActivity) d.current()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EULAFragment)
                web = fragment.getView().findViewById(R.id.webview);
        }
        String url = shadowOf(web).getLastLoadedUrl();
        // onPageFinished is called by hand because the web view here never loads the page.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Runs the queued work and gets the web view by id, so it is on the screen.
        d.idle(0).view("webview");
        return url;
    }
}
