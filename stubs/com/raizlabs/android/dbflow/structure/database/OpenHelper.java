package com.raizlabs.android.dbflow.structure.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Stands in for DBFlow's OpenHelper (the DBFlow runtime is served by no registry).
 */
public interface OpenHelper {

    SQLiteDatabase getDatabase();
}
