package com.draratec.TGCviewer.accedoDev.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.models.SortSpinnerItem;

import java.util.List;

/**
 * Rows of the My Courses sort popup, in the order of digital_library_sort_spinner_array: Recently
 * Watched, Recently Purchased, Recently Downloaded, Title A-Z, Title Z-A. Each position maps to the
 * sort key and direction the server and the database query understand. Recently Downloaded asks
 * for the last-access order; DigitalLibraryFragment then puts the downloaded courses first.
 */
public class SortDigitalLibraryAdapter extends ArrayAdapter<SortSpinnerItem> {

    private static final String[] SORT_KEYS = {"LastAccessDate", "PurchaseDate", "LastAccessDate", "CourseTitle", "CourseTitle"};
    private static final String[] SORT_DIRECTIONS = {"Desc", "Desc", "Desc", "Asc", "Desc"};

    private final int mLayoutResource;

    public SortDigitalLibraryAdapter(Context context, int layoutResource, List<SortSpinnerItem> items) {
        super(context, layoutResource, items);
        mLayoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mLayoutResource, parent, false);
        }
        SortSpinnerItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.sort_item_title)).setText(item.getTitle());
        convertView.setSelected(item.isSelected());
        return convertView;
    }

    public void setSelectedItem(int position) {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).setSelected(i == position);
        }
    }

    public String getSortTitle(int position) {
        return getItem(position).getTitle();
    }

    public String getSelectedSortKey(int position) {
        return SORT_KEYS[position];
    }

    public String getSelectedSortDirectionKey(int position) {
        return SORT_DIRECTIONS[position];
    }
}
