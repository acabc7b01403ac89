package com.raizlabs.android.dbflow.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for DBFlow's DatabaseHolder (the DBFlow runtime is served by no registry): which
 * database definition holds each table class.
 */
public abstract class DatabaseHolder {

    private final Map<Class<?>, BaseDatabaseDefinition> databaseForTable = new HashMap<>();

    public void putDatabaseForTable(Class<?> table, BaseDatabaseDefinition databaseDefinition) {
        databaseForTable.put(table, databaseDefinition);
    }

    public BaseDatabaseDefinition getDatabaseForTable(Class<?> table) {
        return databaseForTable.get(table);
    }
}
