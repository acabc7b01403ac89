/*
 * Registers five model classes (Lecture, MigrationLecture, Download, Professor and Course) with
 * DBFlow's holder under one database, and gives each its table name and adapter. It also fixes the
 * database settings: an on-disk database named "DraraTecDatabase" at version 1, with foreign keys,
 * consistency checks and backup all turned off. The open helper comes from createHelper.
 */
package com.raizlabs.android.dbflow.config;

import com.raizlabs.android.dbflow.structure.database.FlowSQLiteOpenHelper;
import com.raizlabs.android.dbflow.structure.database.OpenHelper;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Course_Adapter;
import draratec.com.framework.models.database.Download;
import draratec.com.framework.models.database.Download_Adapter;
import draratec.com.framework.models.database.Lecture;
import draratec.com.framework.models.database.Lecture_Adapter;
import draratec.com.framework.models.database.Professor;
import draratec.com.framework.models.database.Professor_Adapter;
import draratec.com.framework.models.migration.MigrationLecture;
import draratec.com.framework.models.migration.MigrationLecture_Adapter;

/**
 * This is generated code. Please do not modify
 */
public final class DraraTecDatabaseDraraTecDatabase_Database extends BaseDatabaseDefinition {
  /**
   * Each model is registered three ways: it is mapped to this database, listed in models, and
   * mapped to a table name and an adapter. Some table names differ from the class names, for
   * example MigrationLecture uses "Migration", Download uses "Downloads" and Professor uses
   * lowercase "professor".
   */
  public DraraTecDatabaseDraraTecDatabase_Database(DatabaseHolder holder) {
    holder.putDatabaseForTable(Lecture.class, this);
    holder.putDatabaseForTable(MigrationLecture.class, this);
    holder.putDatabaseForTable(Download.class, this);
    holder.putDatabaseForTable(Professor.class, this);
    holder.putDatabaseForTable(Course.class, this);
    models.add(Lecture.class);
    modelTableNames.put("Lecture", Lecture.class);
    modelAdapters.put(Lecture.class, new Lecture_Adapter(holder));
    models.add(MigrationLecture.class);
    modelTableNames.put("Migration", MigrationLecture.class);
    modelAdapters.put(MigrationLecture.class, new MigrationLecture_Adapter(holder));
    models.add(Download.class);
    modelTableNames.put("Downloads", Download.class);
    modelAdapters.put(Download.class, new Download_Adapter(holder));
    models.add(Professor.class);
    modelTableNames.put("professor", Professor.class);
    modelAdapters.put(Professor.class, new Professor_Adapter(holder));
    models.add(Course.class);
    modelTableNames.put("Course", Course.class);
    modelAdapters.put(Course.class, new Course_Adapter(holder));
  }

  @Override
  public final boolean isInMemory() {
    return false;
  }

  @Override
  public final int getDatabaseVersion() {
    // DBFlow compares this number with the version on the device to decide whether upgrade
    // migrations run.
    return 1;
  }

  @Override
  public final String getDatabaseName() {
    return "DraraTecDatabase";
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  @Override
  public final boolean isForeignKeysSupported() {
    return false;
  }

  @Override
  public final boolean backupEnabled() {
    return false;
  }

  @Override
  public final OpenHelper createHelper() {
    // Passes internalHelperListener so that DBFlow's create and upgrade callbacks reach this
    // definition.
    return new FlowSQLiteOpenHelper(this, internalHelperListener);
  }
}
