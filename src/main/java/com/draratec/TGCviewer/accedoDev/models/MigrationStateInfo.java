package com.draratec.TGCviewer.accedoDev.models;

import com.draratec.TGCviewer.accedoDev.migration.MigrationDataType;

/**
 * How far the migration of an older install has come (AppPreferences stores it as one JSON
 * string). A new install starts in START and needs no migration.
 */
public class MigrationStateInfo {

    private MigrationDataType.MIGRATION_STATE migrationState = MigrationDataType.MIGRATION_STATE.START;
    private boolean migrationNeeded;
    private String lastLoggedUser = "";

    public MigrationDataType.MIGRATION_STATE getMigrationState() {
        return migrationState;
    }

    public void setMigrationState(MigrationDataType.MIGRATION_STATE migrationState) {
        this.migrationState = migrationState;
    }

    public boolean getMigrationNeeded() {
        return migrationNeeded;
    }

    public void setMigrationNeeded(boolean migrationNeeded) {
        this.migrationNeeded = migrationNeeded;
    }

    /** the user signed in to the older install **/
    public String getLastLoggedUser() {
        return lastLoggedUser;
    }

    public void setLastLoggedUser(String lastLoggedUser) {
        this.lastLoggedUser = lastLoggedUser;
    }
}
