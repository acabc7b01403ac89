package com.raizlabs.android.dbflow.config;

import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseHelperListener;
import com.raizlabs.android.dbflow.structure.database.OpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for DBFlow's BaseDatabaseDefinition (the DBFlow runtime is served by no registry): the
 * base of a generated database class, holding its tables and their adapters. The tables are created
 * from the adapters when the database file is first opened.
 */
public abstract class BaseDatabaseDefinition {

    protected final List<Class<?>> models = new ArrayList<>();

    protected final Map<String, Class<?>> modelTableNames = new HashMap<>();

    protected final Map<Class<?>, ModelAdapter<?>> modelAdapters = new HashMap<>();

    protected final DatabaseHelperListener internalHelperListener = new DatabaseHelperListener() {
        @Override
        public void onCreate(SQLiteDatabase database) {
            for (Class<?> model : models)
                database.execSQL(modelAdapters.get(model).getCreationQuery());
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // On an upgrade this stub drops every table and recreates it empty, so stored rows are
            // lost, unlike DBFlow, which keeps the tables and runs the database's migrations.
            for (String tableName : modelTableNames.keySet())
                database.execSQL("DROP TABLE IF EXISTS `" + tableName + "`");
            onCreate(database);
        }
    };

    private OpenHelper openHelper;

    public abstract boolean isInMemory();

    public abstract int getDatabaseVersion();

    public abstract String getDatabaseName();

    public abstract boolean areConsistencyChecksEnabled();

    public abstract boolean isForeignKeysSupported();

    public abstract boolean backupEnabled();

    public abstract OpenHelper createHelper();

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (openHelper == null)
            openHelper = createHelper();
        return openHelper.getDatabase();
    }

    public ModelAdapter<?> getModelAdapterForTable(Class<?> table) {
        return modelAdapters.get(table);
    }
}
