/*
 * Maps MigrationLecture objects to rows of the Migration table and back. The creation query,
 * bindToContentValues and loadFromCursor must use the same twelve column names, as values are
 * written and read by name. A row is keyed by lectureId, courseId and mediaType together. On read,
 * lectureId and fileSize become null when their column is NULL, while the other numeric columns
 * are read directly.
 */
package draratec.com.framework.models.migration;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Maps MigrationLecture to the Migration table.
 */
public final class MigrationLecture_Adapter extends ModelAdapter<MigrationLecture> {

    public MigrationLecture_Adapter(DatabaseHolder holder) {
        super(holder);
    }

    @Override
    public Class<MigrationLecture> getModelClass() {
        return MigrationLecture.class;
    }

    @Override
    public String getTableName() {
        return "Migration";
    }

    @Override
    public String getCreationQuery() {
        // courseId is a TEXT column here, so it is compared as text, not as a number.
        return "CREATE TABLE IF NOT EXISTS `Migration`(`lectureId` INTEGER, `courseId` TEXT, `mediaType` TEXT, `courseTitle` TEXT,"
                + " `lectureTitle` TEXT, `fileSize` INTEGER, `inSDCard` INTEGER, `lectureProgress` INTEGER,"
                + " `lectureDuration` INTEGER, `number` INTEGER, `srcFilePath` TEXT, `dstFilePath` TEXT,"
                + " PRIMARY KEY(`lectureId`, `courseId`, `mediaType`))";
    }

    @Override
    protected String[] getPrimaryKeyColumns() {
        return new String[]{"lectureId", "courseId", "mediaType"};
    }

    @Override
    public void bindToContentValues(ContentValues values, MigrationLecture model) {
        // A null lectureId is put into ContentValues as null, so the column is stored as NULL.
        values.put("lectureId", model.getLectureId());
        values.put("courseId", model.getCourseId());
        values.put("mediaType", model.getMediaType());
        values.put("courseTitle", model.getCourseTitle());
        values.put("lectureTitle", model.getLectureTitle());
        values.put("fileSize", model.getFileSize());
        values.put("inSDCard", model.getInSDCard());
        values.put("lectureProgress", model.getLectureProgress());
        values.put("lectureDuration", model.getLectureDuration());
        values.put("number", model.getNumber());
        values.put("srcFilePath", model.getSrcFilePath());
        values.put("dstFilePath", model.getDstFilePath());
    }

    @Override
    public MigrationLecture loadFromCursor(Cursor cursor) {
        MigrationLecture model = new MigrationLecture();
        // The NULL check keeps a missing id as null instead of a number.
        model.setLectureId(isNull(cursor, "lectureId") ? null : getInt(cursor, "lectureId"));
        model.setCourseId(getString(cursor, "courseId"));
        model.setMediaType(getString(cursor, "mediaType"));
        model.setCourseTitle(getString(cursor, "courseTitle"));
        model.setLectureTitle(getString(cursor, "lectureTitle"));
        // Same NULL check as lectureId, using getLong because the column holds a size that may
        // exceed the int range.
        model.setFileSize(isNull(cursor, "fileSize") ? null : getLong(cursor, "fileSize"));
        // Read back from the INTEGER column that bindToContentValues filled from a boolean, stored
        // as 1 or 0.
        model.setInSDCard(getBoolean(cursor, "inSDCard"));
        model.setLectureProgress(getInt(cursor, "lectureProgress"));
        model.setLectureDuration(getInt(cursor, "lectureDuration"));
        // No NULL check here, unlike Lecture_Adapter's number column, since the field is a
        // primitive int.
        model.setNumber(getInt(cursor, "number"));
        model.setSrcFilePath(getString(cursor, "srcFilePath"));
        model.setDstFilePath(getString(cursor, "dstFilePath"));
        return model;
    }
}
