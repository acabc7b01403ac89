package com.raizlabs.android.dbflow.sql.language;

/**
 * Stands in for DBFlow's NameAlias (the DBFlow runtime is served by no registry): a column name,
 * quoted for SQL. The project's properties give no alias, so the alias name is the column name.
 */
public class NameAlias {

    private final String name;

    public NameAlias(String name) {
        this.name = name;
    }

    public String getName() {
        return "`" + name + "`";
    }

    public String getAliasName() {
        return getName();
    }
}
