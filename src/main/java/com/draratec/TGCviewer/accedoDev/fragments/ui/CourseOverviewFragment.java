/*
 * Fills the overview page from a course passed as JSON: the title goes into the activity's title
 * view, and the description is rendered from HTML. On phones the page sets the guidebook cover and
 * passes its own view to CourseActivity.setPDFControlReferences; on tablets it hides the guidebook
 * button instead.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.activities.CourseActivity;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.utils.StringUtil;

/**
 * The overview page of CourseActivity: the course description and, on phones, the guidebook
 * controls, which CourseActivity drives once they are handed over.
 */
public class CourseOverviewFragment extends BaseFragment {

    private static final String COURSE_JSON_KEY = "courseJson";

    /**
     * The course travels as JSON in the arguments, so the page can be rebuilt after recreation.
     */
    public static CourseOverviewFragment newInstance(String courseJson) {
        Bundle args = new Bundle();
        args.putString(COURSE_JSON_KEY, courseJson);
        CourseOverviewFragment fragment = new CourseOverviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_overview, container, false);
        // The course is parsed again each time the view is created.
        Course course = Course.jsonToItem(getArguments().getString(COURSE_JSON_KEY));
        CourseActivity activity = (CourseActivity) getActivity();

        // The title is set only when the activity has a title view and the course has a title.
        if (activity.getActivityTitle() != null && !StringUtil.stringIsNullOrEmpty(course.getTitle())) {
            activity.getActivityTitle().setText(fromHtml(course.getTitle()));
        }

        if (!StringUtil.stringIsNullOrEmpty(course.getDescription())) {
            ((TextView) view.findViewById(R.id.overview_description_text)).setText(fromHtml(course.getDescription()));
        }

        if (activity.isTablet()) {
            // Tablets have the guidebook controls in the activity layout.
            view.findViewById(R.id.guide_book_button).setVisibility(View.GONE);
        } else {
            if (!StringUtil.stringIsNullOrEmpty(course.getImageURL())) {
                // The guidebook cover follows the course art URL, as on tablets.
                Uri coverUri = Uri.parse(course.getImageURL().replace("course-art", "course-cover"));
                ((SimpleDraweeView) view.findViewById(R.id.guide_book_image)).setImageURI(coverUri);
            }
            // The activity takes this view and drives the guidebook controls in it from then on.
            activity.setPDFControlReferences(view);
        }

        return view;
    }

    /**
     * API 24 and later need the mode argument; older versions use the one-argument form, which
     * gives the same legacy rendering.
     */
    private Spanned fromHtml(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(text);
    }
}
