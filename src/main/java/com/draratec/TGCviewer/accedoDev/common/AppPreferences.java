package com.draratec.TGCviewer.accedoDev.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draratec.TGCviewer.accedoDev.models.AppStateInfo;
import com.draratec.TGCviewer.accedoDev.models.MigrationStateInfo;

/**
 * Keeps the application state and the migration state in SharedPreferences, each as one JSON
 * string. A state that was never stored (or cannot be read) comes back with its defaults, and
 * the application state is stored at once so that its file name seed is kept.
 */
public class AppPreferences {

    private static final String PREFERENCES_FILE = "AppPreferences";
    private static final String APP_STATE_KEY = "appStateInfo";
    private static final String MIGRATION_STATE_KEY = "migrationStateInfo";

    private static final Gson gson = new Gson();

    public static AppStateInfo getBulkPreferences(Context context) {
        AppStateInfo info = read(context, APP_STATE_KEY, AppStateInfo.class);
        if (info == null) {
            info = new AppStateInfo();
            setBulkPreferences(context, info);
        }
        return info;
    }

    public static boolean setBulkPreferences(Context context, AppStateInfo info) {
        return write(context, APP_STATE_KEY, info);
    }

    public static MigrationStateInfo getMigrationBulkPreferences(Context context) {
        MigrationStateInfo info = read(context, MIGRATION_STATE_KEY, MigrationStateInfo.class);
        return info != null ? info : new MigrationStateInfo();
    }

    public static boolean setMigrationBulkPreferences(Context context, MigrationStateInfo info) {
        return write(context, MIGRATION_STATE_KEY, info);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    private static <T> T read(Context context, String key, Class<T> type) {
        String json = preferences(context).getString(key, null);
        if (json == null)
            return null;
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private static boolean write(Context context, String key, Object info) {
        return preferences(context).edit().putString(key, gson.toJson(info)).commit();
    }
}
