/*
 * Maps Lecture objects to rows of the Lecture table and back, as the DBFlow adapter registered
 * with the database holder. The creation query declares the columns, bindToContentValues writes
 * each stored property under its column name for inserts and updates, and loadFromCursor builds a
 * fresh Lecture from the current cursor row by the same names. All three must list the same column
 * names: a column added to only one of them is either never written or fails on read. A row is
 * identified by lectureId together with mediaType, so one lecture id can be stored once per media
 * type.
 */
package draratec.com.framework.models.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Maps Lecture to the Lecture table. The transient list and player state are not columns.
 */
public final class Lecture_Adapter extends ModelAdapter<Lecture> {

    public Lecture_Adapter(DatabaseHolder holder) {
        super(holder);
    }

    @Override
    public Class<Lecture> getModelClass() {
        return Lecture.class;
    }

    @Override
    public String getTableName() {
        return "Lecture";
    }

    @Override
    public String getCreationQuery() {
        // Composite key: saving a second row with the same lectureId and mediaType pair collides
        // with the first, while the same id under another media type is a separate row.
        return "CREATE TABLE IF NOT EXISTS `Lecture`(`lectureId` INTEGER, `mediaType` TEXT, `courseId` INTEGER, `number` INTEGER,"
                + " `title` TEXT, `description` TEXT, `mediaID` TEXT, `streamingURL` TEXT, `imageURL` TEXT, `size` REAL,"
                + " `duration` INTEGER, `progress` INTEGER, `isMarked` INTEGER, `lastAccessDate` TEXT, `downloadable` INTEGER,"
                + " PRIMARY KEY(`lectureId`, `mediaType`))";
    }

    @Override
    protected String[] getPrimaryKeyColumns() {
        // Must name the same columns as the PRIMARY KEY clause of the creation query.
        return new String[]{"lectureId", "mediaType"};
    }

    @Override
    public void bindToContentValues(ContentValues values, Lecture model) {
        values.put("lectureId", model.getLectureId());
        values.put("mediaType", model.getMediaType());
        values.put("courseId", model.getCourseId());
        values.put("number", model.getNumber());
        values.put("title", model.getTitle());
        values.put("description", model.getDescription());
        values.put("mediaID", model.getMediaID());
        values.put("streamingURL", model.getStreamingURL());
        values.put("imageURL", model.getImageURL());
        values.put("size", model.getSize());
        values.put("duration", model.getDuration());
        values.put("progress", model.getProgress());
        values.put("isMarked", model.getIsMarked());
        values.put("lastAccessDate", model.getLastAccessDate());
        // Booleans put into ContentValues are stored by SQLite as 1 or 0 in the INTEGER column,
        // and getBoolean reads them back below.
        values.put("downloadable", model.isLectureAbleToDownload());
    }

    @Override
    public Lecture loadFromCursor(Cursor cursor) {
        Lecture model = new Lecture();
        model.setLectureId(getInt(cursor, "lectureId"));
        model.setMediaType(getString(cursor, "mediaType"));
        model.setCourseId(getInt(cursor, "courseId"));
        // A NULL number column stays null here, which is why setNumber takes an Integer; the other
        // integer columns are read without a NULL check.
        model.setNumber(isNull(cursor, "number") ? null : getInt(cursor, "number"));
        model.setTitle(getString(cursor, "title"));
        model.setDescription(getString(cursor, "description"));
        model.setMediaID(getString(cursor, "mediaID"));
        model.setStreamingURL(getString(cursor, "streamingURL"));
        model.setImageURL(getString(cursor, "imageURL"));
        model.setSize(getDouble(cursor, "size"));
        model.setDuration(getInt(cursor, "duration"));
        model.setProgress(getInt(cursor, "progress"));
        model.setIsMarked(getBoolean(cursor, "isMarked"));
        model.setLastAccessDate(getString(cursor, "lastAccessDate"));
        model.setLectureAbleToDownload(getBoolean(cursor, "downloadable"));
        return model;
    }
}
