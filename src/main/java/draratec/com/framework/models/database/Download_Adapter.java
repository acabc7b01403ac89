/*
 * Tells the database layer how Download maps to the Downloads table: its name, its CREATE
 * statement, the key column downloadId, and the two-way mapping. bindToContentValues puts all
 * twenty-three fields, and loadFromCursor reads all twenty-three back into a new Download. Because
 * the three boxed fields get a setter call only when their column is not NULL, a null that was
 * written comes back as null.
 */
package draratec.com.framework.models.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Maps Download to the Downloads table. Manager id, batch id and status stay null until set.
 */
public final class Download_Adapter extends ModelAdapter<Download> {

    public Download_Adapter(DatabaseHolder holder) {
        super(holder);
    }

    @Override
    public Class<Download> getModelClass() {
        return Download.class;
    }

    @Override
    public String getTableName() {
        return "Downloads";
    }

    @Override
    public String getCreationQuery() {
        // IF NOT EXISTS keeps an existing table with its old columns. lectureSize is REAL to hold
        // the double, and the booleans saveInSDCard and migrationLecture sit in INTEGER columns.
        return "CREATE TABLE IF NOT EXISTS `Downloads`(`downloadId` TEXT, `managerId` INTEGER, `batchId` INTEGER, `status` INTEGER,"
                + " `reason` INTEGER, `totalProgress` INTEGER, `downloadedBytes` INTEGER, `totalSize` INTEGER, `fileUri` TEXT,"
                + " `url` TEXT, `lectureProgress` INTEGER, `courseTitle` TEXT, `lectureTitle` TEXT, `startDate` INTEGER,"
                + " `endDate` INTEGER, `courseId` INTEGER, `mediaType` TEXT, `saveInSDCard` INTEGER, `lectureId` INTEGER,"
                + " `number` INTEGER, `lectureSize` REAL, `lectureDuration` INTEGER, `migrationLecture` INTEGER,"
                + " PRIMARY KEY(`downloadId`))";
    }

    @Override
    protected String[] getPrimaryKeyColumns() {
        // This must match the PRIMARY KEY clause. The key is the text downloadId, and no other
        // column takes part in it.
        return new String[]{"downloadId"};
    }

    @Override
    public void bindToContentValues(ContentValues values, Download model) {
        values.put("downloadId", model.getDownloadId());
        // Putting a null Long or Integer into ContentValues stores SQL NULL. This is how unset
        // manager, batch and status values reach the table.
        values.put("managerId", model.getManagerId());
        values.put("batchId", model.getBatchId());
        values.put("status", model.getStatus());
        values.put("reason", model.getReason());
        values.put("totalProgress", model.getTotalProgress());
        values.put("downloadedBytes", model.getDownloadedBytes());
        values.put("totalSize", model.getTotalSize());
        values.put("fileUri", model.getFileUri());
        values.put("url", model.getUrl());
        values.put("lectureProgress", model.getLectureProgress());
        values.put("courseTitle", model.getCourseTitle());
        values.put("lectureTitle", model.getLectureTitle());
        values.put("startDate", model.getStartDate());
        values.put("endDate", model.getEndDate());
        values.put("courseId", model.getCourseId());
        values.put("mediaType", model.getMediaType());
        // The booleans are stored in INTEGER columns and read back with getBoolean in
        // loadFromCursor, so both sides must keep using booleans for these two columns.
        values.put("saveInSDCard", model.getSaveInSDCard());
        values.put("lectureId", model.getLectureId());
        values.put("number", model.getNumber());
        values.put("lectureSize", model.getLectureSize());
        values.put("lectureDuration", model.getLectureDuration());
        values.put("migrationLecture", model.getMigrationLecture());
    }

    @Override
    public Download loadFromCursor(Cursor cursor) {
        Download model = new Download();
        model.setDownloadId(getString(cursor, "downloadId"));
        // Skipping the setter on a NULL column is required. setManagerId, setBatchId and setStatus
        // take primitives, so passing a value read from a NULL column would store a number in
        // place of null. For example, a row saved before any manager id was known reads back with
        // getManagerId() returning null.
        if (!isNull(cursor, "managerId"))
            model.setManagerId(getLong(cursor, "managerId"));
        if (!isNull(cursor, "batchId"))
            model.setBatchId(getLong(cursor, "batchId"));
        if (!isNull(cursor, "status"))
            model.setStatus(getInt(cursor, "status"));
        // The primitive columns from here on are read without a NULL check, since their fields
        // cannot hold null.
        model.setReason(getInt(cursor, "reason"));
        model.setTotalProgress(getInt(cursor, "totalProgress"));
        model.setDownloadedBytes(getLong(cursor, "downloadedBytes"));
        model.setTotalSize(getLong(cursor, "totalSize"));
        model.setFileUri(getString(cursor, "fileUri"));
        model.setUrl(getString(cursor, "url"));
        model.setLectureProgress(getInt(cursor, "lectureProgress"));
        model.setCourseTitle(getString(cursor, "courseTitle"));
        model.setLectureTitle(getString(cursor, "lectureTitle"));
        model.setStartDate(getLong(cursor, "startDate"));
        model.setEndDate(getLong(cursor, "endDate"));
        model.setCourseId(getInt(cursor, "courseId"));
        model.setMediaType(getString(cursor, "mediaType"));
        model.setSaveInSDCard(getBoolean(cursor, "saveInSDCard"));
        model.setLectureId(getInt(cursor, "lectureId"));
        model.setNumber(getInt(cursor, "number"));
        model.setLectureSize(getDouble(cursor, "lectureSize"));
        model.setLectureDuration(getInt(cursor, "lectureDuration"));
        model.setMigrationLecture(getBoolean(cursor, "migrationLecture"));
        return model;
    }
}
