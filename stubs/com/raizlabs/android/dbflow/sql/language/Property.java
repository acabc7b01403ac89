package com.raizlabs.android.dbflow.sql.language;

/**
 * Stands in for DBFlow's Property (the DBFlow runtime is served by no registry): a column of a table,
 * as the generated _Table classes expose it.
 */
public class Property<T> {

    private final NameAlias nameAlias;

    public Property(String columnName) {
        nameAlias = new NameAlias(columnName);
    }

    public NameAlias getNameAlias() {
        return nameAlias;
    }
}
