package com.raizlabs.android.dbflow.config;

/**
 * The database holder that FlowManager.init loads: registers the app's database.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {
    public GeneratedDatabaseHolder() {
        new DraraTecDatabaseDraraTecDatabase_Database(this);
    }
}
