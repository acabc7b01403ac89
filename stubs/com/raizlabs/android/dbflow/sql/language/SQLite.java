package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Stands in for DBFlow's SQLite query entry (the DBFlow runtime is served by no registry).
 */
public class SQLite {

    /** a query on the table of the model class, all rows until restricted **/
    public static <T> Where<T> from(Class<T> table) {
        return new Where<>(FlowManager.getModelAdapter(table));
    }
}
