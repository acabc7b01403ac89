package com.draratec.TGCviewer.accedoDev.migration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the preferences that the older install left. They are the SharedPreferences file
 * "UserPreferences" with the keys:
 * <ul>
 * <li>"userId" (String): the e-mail of the last signed-in user</li>
 * <li>"userPassword" (String): that user's password</li>
 * <li>"loggedIn" (boolean): whether the user was still signed in</li>
 * <li>"promoBanner" (boolean): whether the promotion banner was open</li>
 * <li>"externalStorage" (boolean): whether downloads went to the SD card</li>
 * <li>"visualQ" (boolean): whether the resume-lecture layer was open</li>
 * <li>"tutorialViewers" (String): the e-mails of the users who saw the tutorial, ";"-separated</li>
 * </ul>
 * The older install also left the marker file Tools.getAppInitPath; migration is needed while it
 * exists.
 */
public class GetOldPreferences {

    public static final String PREFERENCES_FILE = "UserPreferences";

    public static String getUserId(Context context) {
        return preferences(context).getString("userId", "");
    }

    public static String getUserPassword(Context context) {
        return preferences(context).getString("userPassword", "");
    }

    public static boolean getLoggedIn(Context context) {
        return preferences(context).getBoolean("loggedIn", false);
    }

    public static boolean getPromoBanner(Context context) {
        return preferences(context).getBoolean("promoBanner", true);
    }

    public static boolean getExternalStorage(Context context) {
        return preferences(context).getBoolean("externalStorage", false);
    }

    public static boolean getVisualQPreference(Context context) {
        return preferences(context).getBoolean("visualQ", true);
    }

    public static String getTutorialViewers(Context context) {
        return preferences(context).getString("tutorialViewers", "");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }
}
