package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;

import com.raizlabs.android.dbflow.runtime.transaction.BaseTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.TransactionListener;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for DBFlow's Where (the DBFlow runtime is served by no registry): conditions, joined by
 * AND, with their values as parameters, and a sort; selects the rows as models or deletes them.
 */
public class Where<T> {

    private final ModelAdapter<T> adapter;
    private final StringBuilder conditions = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private final StringBuilder orderBy = new StringBuilder();

    Where(ModelAdapter<T> adapter) {
        this.adapter = adapter;
    }

    /** adds a condition such as "`courseId`=?", its values taking the places of the question marks **/
    public Where<T> where(String condition, Object... values) {
        conditions.append(conditions.length() == 0 ? "" : " AND ").append('(').append(condition).append(')');
        for (Object value : values)
            args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
        return this;
    }

    public Where<T> orderBy(String column, boolean ascending) {
        orderBy.append(orderBy.length() == 0 ? "" : ", ").append(column).append(ascending ? " ASC" : " DESC");
        return this;
    }

    public List<T> queryList() {
        List<T> models = new ArrayList<>();
        try (Cursor cursor = adapter.getDatabase().query(adapter.getTableName(), null, selection(), selectionArgs(),
                null, null, orderBy.length() == 0 ? null : orderBy.toString())) {
            while (cursor.moveToNext())
                models.add(adapter.loadFromCursor(cursor));
        }
        return models;
    }

    public T querySingle() {
        List<T> models = queryList();
        return models.isEmpty() ? null : models.get(0);
    }

    /** runs the select on the transaction queue and hands the rows to the listener **/
    public void queryListAsync(TransactionListener<List<T>> listener) {
        new BaseTransaction<List<T>>(listener) {
            @Override
            protected List<T> onExecute() {
                return queryList();
            }
        }.queue();
    }

    public int delete() {
        return adapter.getDatabase().delete(adapter.getTableName(), selection(), selectionArgs());
    }

    private String selection() {
        return conditions.length() == 0 ? null : conditions.toString();
    }

    private String[] selectionArgs() {
        return args.isEmpty() ? null : args.toArray(new String[0]);
    }
}
