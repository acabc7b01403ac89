package com.draratec.TGCviewer.accedoDev.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draratec.TGCviewer.accedoDev.R;

import java.util.List;

import draratec.com.framework.models.database.Course;

/**
 * Adapter view for the autosuggest dropdown of the SearchView toolbar
 *
 */
public class AutoCompleteSearchAdapter extends ArrayAdapter<Course> {

    /**
     * Same list object the caller passed in, also handed to ArrayAdapter, which shows a filtered
     * copy of it; getView reads rows through getItem.
     */
    private List<Course> mCourses;

    public AutoCompleteSearchAdapter(Context context, int textViewResourceId, List<Course> courses) {
        super(context, textViewResourceId, courses);
        mCourses = courses;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.autosuggest_drop_down_item, parent, false);
        }

        Course item = getItem(position);
        final TextView autocompleteText;
        // A null entry leaves the row's text untouched, so a recycled row keeps the previous
        // title.
        if (item != null) {
            autocompleteText = convertView.findViewById(R.id.autocomplete_text);
            autocompleteText.setText(item.getTitle());
        }
        return convertView;
    }

    /**
     * Appends rather than replaces, so earlier entries stay and the caller's list grows too.
     */
    public void updateItems(List<Course> items) {
        mCourses.addAll(items);
        notifyDataSetChanged();
    }
}
