/*
 * Maps Professor objects to rows of the professor table and back. The creation query,
 * bindToContentValues and loadFromCursor must agree on the same seven column names, because values
 * are written and read by name. A row is keyed by professorId, courseId and mediaType together, so
 * the same professor id may appear under several courses or media types without conflict.
 */
package draratec.com.framework.models.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Maps Professor to the professor table, one row per professor of each course edition.
 */
public final class Professor_Adapter extends ModelAdapter<Professor> {

    public Professor_Adapter(DatabaseHolder holder) {
        super(holder);
    }

    @Override
    public Class<Professor> getModelClass() {
        return Professor.class;
    }

    @Override
    public String getTableName() {
        return "professor";
    }

    @Override
    public String getCreationQuery() {
        // The three-column key means saving the same professor again for one course and media type
        // collides with the existing row rather than adding another.
        return "CREATE TABLE IF NOT EXISTS `professor`(`professorId` INTEGER, `courseId` INTEGER, `mediaType` TEXT,"
                + " `firstName` TEXT, `lastName` TEXT, `bio` TEXT, `imageURL` TEXT,"
                + " PRIMARY KEY(`professorId`, `courseId`, `mediaType`))";
    }

    @Override
    protected String[] getPrimaryKeyColumns() {
        // Lists the same columns, in the same order, as the PRIMARY KEY clause above.
        return new String[]{"professorId", "courseId", "mediaType"};
    }

    @Override
    public void bindToContentValues(ContentValues values, Professor model) {
        values.put("professorId", model.getProfessorId());
        values.put("courseId", model.getCourseId());
        values.put("mediaType", model.getMediaType());
        values.put("firstName", model.getFirstName());
        values.put("lastName", model.getLastName());
        values.put("bio", model.getBio());
        values.put("imageURL", model.getImageURL());
    }

    @Override
    public Professor loadFromCursor(Cursor cursor) {
        // A new object per row; each column is read by name, so the cursor's column order does not
        // matter.
        Professor model = new Professor();
        model.setProfessorId(getInt(cursor, "professorId"));
        model.setCourseId(getInt(cursor, "courseId"));
        model.setMediaType(getString(cursor, "mediaType"));
        model.setFirstName(getString(cursor, "firstName"));
        model.setLastName(getString(cursor, "lastName"));
        model.setBio(getString(cursor, "bio"));
        model.setImageURL(getString(cursor, "imageURL"));
        return model;
    }
}
