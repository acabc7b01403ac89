package com.raizlabs.android.dbflow.structure.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.config.BaseDatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Stands in for DBFlow's FlowSQLiteOpenHelper (the DBFlow runtime is served by no registry): opens
 * the definition's database file over Android's SQLite and hands creation and upgrade to the listener.
 */
public class FlowSQLiteOpenHelper extends SQLiteOpenHelper implements OpenHelper {

    private final BaseDatabaseDefinition databaseDefinition;
    private final DatabaseHelperListener listener;

    /**
     * This stub never reads backupEnabled or areConsistencyChecksEnabled, unlike DBFlow, whose
     * helper keeps a backup copy and checks integrity when those are on.
     */
    public FlowSQLiteOpenHelper(BaseDatabaseDefinition databaseDefinition, DatabaseHelperListener listener) {
        super(FlowManager.getContext(), databaseDefinition.isInMemory() ? null : databaseDefinition.getDatabaseName() + ".db",
                null, databaseDefinition.getDatabaseVersion());
        this.databaseDefinition = databaseDefinition;
        this.listener = listener;
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        database.setForeignKeyConstraintsEnabled(databaseDefinition.isForeignKeysSupported());
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        listener.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        listener.onUpgrade(database, oldVersion, newVersion);
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }
}
