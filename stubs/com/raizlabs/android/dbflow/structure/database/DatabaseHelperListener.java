package com.raizlabs.android.dbflow.structure.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Stands in for DBFlow's DatabaseHelperListener (the DBFlow runtime is served by no registry).
 */
public interface DatabaseHelperListener {

    void onCreate(SQLiteDatabase database);

    void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
}
