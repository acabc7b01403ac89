package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.DatabaseHolder;

import java.util.Collection;

/**
 * Stands in for DBFlow's ModelAdapter (the DBFlow runtime is served by no registry): maps one model
 * class to its table. Subclasses name the table, its creation query and primary key columns, and copy
 * a model to and from a row; this class saves, updates and deletes rows by primary key.
 */
public abstract class ModelAdapter<T> {

    private final DatabaseHolder databaseHolder;

    public ModelAdapter(DatabaseHolder databaseHolder) {
        this.databaseHolder = databaseHolder;
    }

    public abstract Class<T> getModelClass();

    public abstract String getTableName();

    public abstract String getCreationQuery();

    protected abstract String[] getPrimaryKeyColumns();

    public abstract void bindToContentValues(ContentValues values, T model);

    public abstract T loadFromCursor(Cursor cursor);

    public SQLiteDatabase getDatabase() {
        return databaseHolder.getDatabaseForTable(getModelClass()).getWritableDatabase();
    }

    /** inserts the row, or replaces the row with the same primary key **/
    public void save(T model) {
        ContentValues values = new ContentValues();
        bindToContentValues(values, model);
        getDatabase().insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveAll(Collection<T> models) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            for (T model : models)
                save(model);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** writes the row with the model's primary key; false when there is none **/
    public boolean update(T model) {
        ContentValues values = new ContentValues();
        bindToContentValues(values, model);
        return getDatabase().update(getTableName(), values, primaryKeyClause(), primaryKeyArgs(values)) > 0;
    }

    public void delete(T model) {
        ContentValues values = new ContentValues();
        bindToContentValues(values, model);
        getDatabase().delete(getTableName(), primaryKeyClause(), primaryKeyArgs(values));
    }

    private String primaryKeyClause() {
        StringBuilder clause = new StringBuilder();
        for (String column : getPrimaryKeyColumns())
            clause.append(clause.length() == 0 ? "" : " AND ").append('`').append(column).append("`=?");
        return clause.toString();
    }

    private String[] primaryKeyArgs(ContentValues values) {
        String[] columns = getPrimaryKeyColumns();
        String[] args = new String[columns.length];
        for (int i = 0; i < columns.length; i++)
            args[i] = values.getAsString(columns[i]);
        return args;
    }

    protected static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    protected static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    protected static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    protected static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    protected static boolean getBoolean(Cursor cursor, String column) {
        return getInt(cursor, column) != 0;
    }

    protected static boolean isNull(Cursor cursor, String column) {
        return cursor.isNull(cursor.getColumnIndexOrThrow(column));
    }
}
