/*
 * Typed names of the Lecture columns used to build DBFlow queries; each string must match a column
 * in Lecture_Adapter's creation query.
 */
package draratec.com.framework.models.database;

import com.raizlabs.android.dbflow.sql.language.Property;

/**
 * The Lecture table's columns that queries name.
 */
public final class Lecture_Table {

    public static final Property<String> mediaType = new Property<>("mediaType");

    public static final Property<String> title = new Property<>("title");

    public static final Property<Integer> number = new Property<>("number");
}
