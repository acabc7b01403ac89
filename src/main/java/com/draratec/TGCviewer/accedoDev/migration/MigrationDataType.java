package com.draratec.TGCviewer.accedoDev.migration;

/**
 * The steps of the migration of an older install. A START_x state asks for step x to begin
 * (again), the state after it says that step is running; an interrupted step is begun again at
 * the next start.
 */
public class MigrationDataType {

    public enum MIGRATION_STATE {
        IDLE,
        START,
        QUERYING_SERVER,
        EXPLORING_FILES,
        START_COPYING,
        COPYING_FILES,
        START_DELETING,
        DELETING_DATA,
        FINISHED
    }
}
