/*
 * Tells the database layer how Course is stored: the table name, the CREATE statement, the
 * composite key of course id and media type, and the two mappings. bindToContentValues writes the
 * fourteen scalar fields as columns, and loadFromCursor reads the same fourteen back into a new
 * Course. A column added in one place must therefore also be added to the other and to the CREATE
 * text.
 */
package draratec.com.framework.models.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Maps Course to the Course table. The lectures, professors and last lecture are not columns.
 */
public final class Course_Adapter extends ModelAdapter<Course> {

    public Course_Adapter(DatabaseHolder holder) {
        super(holder);
    }

    @Override
    public Class<Course> getModelClass() {
        return Course.class;
    }

    @Override
    public String getTableName() {
        return "Course";
    }

    @Override
    public String getCreationQuery() {
        // IF NOT EXISTS leaves an existing table as it is, so a changed column list here does not
        // reach a database that already has the table.
        return "CREATE TABLE IF NOT EXISTS `Course`(`courseID` INTEGER, `mediaType` TEXT, `title` TEXT, `imageURL` TEXT,"
                + " `partnerImageHighURL` TEXT, `guidebookURL` TEXT, `pdpUrl` TEXT, `description` TEXT, `professors` TEXT,"
                + " `professorNames` TEXT, `professorsNumber` TEXT, `lectureCount` INTEGER, `lastAccessLong` INTEGER,"
                + " `purchaseLong` INTEGER, PRIMARY KEY(`courseID`, `mediaType`))";
    }

    @Override
    protected String[] getPrimaryKeyColumns() {
        // This must match the PRIMARY KEY clause above. The course id and media type pair
        // identifies the row that updates and deletes act on.
        return new String[]{"courseID", "mediaType"};
    }

    @Override
    public void bindToContentValues(ContentValues values, Course model) {
        // Keys must equal the column names in the CREATE text. isOffline, lastLecture, lectures
        // and professorsList are left out, so they are never stored.
        values.put("courseID", model.getCourseID());
        values.put("mediaType", model.getMediaType());
        values.put("title", model.getTitle());
        values.put("imageURL", model.getImageURL());
        values.put("partnerImageHighURL", model.getPartnerImageHighURL());
        values.put("guidebookURL", model.getGuidebookURL());
        values.put("pdpUrl", model.getPdpUrl());
        values.put("description", model.getDescription());
        values.put("professors", model.getProfessors());
        values.put("professorNames", model.getProfessorNames());
        values.put("professorsNumber", model.getProfessorsNumber());
        values.put("lectureCount", model.getLectureCount());
        values.put("lastAccessLong", model.getLastAccessLong());
        values.put("purchaseLong", model.getPurchaseLong());
    }

    @Override
    public Course loadFromCursor(Cursor cursor) {
        // A new Course is built for each row. The fields that are not stored keep their Java
        // defaults: isOffline false, and the last lecture and both lists null.
        Course model = new Course();
        model.setCourseID(getInt(cursor, "courseID"));
        model.setMediaType(getString(cursor, "mediaType"));
        model.setTitle(getString(cursor, "title"));
        model.setImageURL(getString(cursor, "imageURL"));
        model.setPartnerImageHighURL(getString(cursor, "partnerImageHighURL"));
        model.setGuidebookURL(getString(cursor, "guidebookURL"));
        model.setPdpUrl(getString(cursor, "pdpUrl"));
        model.setDescription(getString(cursor, "description"));
        model.setProfessors(getString(cursor, "professors"));
        model.setProfessorNames(getString(cursor, "professorNames"));
        model.setProfessorsNumber(getString(cursor, "professorsNumber"));
        model.setLectureCount(getInt(cursor, "lectureCount"));
        model.setLastAccessLong(getLong(cursor, "lastAccessLong"));
        model.setPurchaseLong(getLong(cursor, "purchaseLong"));
        return model;
    }
}
