package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Stands in for DBFlow's FlowManager (the DBFlow runtime is served by no registry): loads the
 * generated database holder, which registers the app's database definitions and their tables.
 */
public class FlowManager {

    private static final String HOLDER_CLASS = "com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder";

    private static Context context;
    private static DatabaseHolder databaseHolder;

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext();
        try {
            databaseHolder = (DatabaseHolder) Class.forName(HOLDER_CLASS).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No generated database holder: " + HOLDER_CLASS, e);
        }
    }

    public static Context getContext() {
        if (context == null)
            throw new IllegalStateException("FlowManager.init was not called");
        return context;
    }

    public static BaseDatabaseDefinition getDatabaseForTable(Class<?> table) {
        if (databaseHolder == null)
            throw new IllegalStateException("FlowManager.init was not called");
        BaseDatabaseDefinition definition = databaseHolder.getDatabaseForTable(table);
        // A table no database holds throws IllegalArgumentException in this stub, unlike DBFlow,
        // which throws its own InvalidDBConfiguration.
        if (definition == null)
            throw new IllegalArgumentException("No database holds the table " + table.getName());
        return definition;
    }

    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return (ModelAdapter<T>) getDatabaseForTable(table).getModelAdapterForTable(table);
    }
}
