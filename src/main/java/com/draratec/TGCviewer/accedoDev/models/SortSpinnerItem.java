package com.draratec.TGCviewer.accedoDev.models;

/**
 * One option of the course sort list: the title shown, the sort key sent to the server, and
 * whether it is the chosen option.
 */
public class SortSpinnerItem {

    private final String mTitle;
    private final String mKey;
    private boolean mSelected;

    public SortSpinnerItem(String title, String key, boolean selected) {
        mTitle = title;
        mKey = key;
        mSelected = selected;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getKey() {
        return mKey;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
