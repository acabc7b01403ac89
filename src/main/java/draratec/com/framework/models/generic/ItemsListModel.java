/*
 * Carries the options of a local database query from caller to database code: column restrictions
 * keyed by column name, the id of the parent row, a sort column and its direction.
 */
package draratec.com.framework.models.generic;

import java.util.HashMap;
import java.util.Map;

/**
 * A database query: column restrictions (an empty value restricts nothing), the parent row id, and the sort.
 */
public class ItemsListModel {

    private int indexId;
    private String sortBy;
    private boolean ascending;
    private Map<String, String> propertiesRestrictions;

    /**
     * Starts with no restrictions and ascending order; sortBy stays null and indexId 0 until set.
     */
    public ItemsListModel() {
        propertiesRestrictions = new HashMap<>();
        ascending = true;
    }

    public int getIndexId() {
        return indexId;
    }

    public void setIndexId(int indexId) {
        this.indexId = indexId;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * Returns the live map rather than a copy, so callers add restrictions by putting into it;
     * there is no setter.
     */
    public Map<String, String> getPropertiesRestrictions() {
        return propertiesRestrictions;
    }

}
