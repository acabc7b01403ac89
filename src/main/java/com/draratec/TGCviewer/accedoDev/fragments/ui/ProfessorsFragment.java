/*
 * Draws one row per professor into a LinearLayout. The list can arrive through setProfessors
 * before or after the view exists, and showProfessors runs from both paths. It draws only once
 * both the container and the data are there. onDestroyView drops the container, so later
 * setProfessors calls only store the list until the view is made again.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.draratec.TGCviewer.accedoDev.R;

import java.util.List;

import draratec.com.framework.models.database.Professor;
import draratec.com.framework.utils.StringUtil;

/**
 * The professors page of CourseActivity: name, picture and biography of each professor.
 */
public class ProfessorsFragment extends BaseFragment {

    /**
     * Kept after the view is destroyed, so a recreated view is drawn again from it in
     * onCreateView.
     */
    private List<Professor> mProfessors;
    private LinearLayout mProfessorsList;

    public static ProfessorsFragment newInstance() {
        ProfessorsFragment fragment = new ProfessorsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_professors, container, false);
        mProfessorsList = (LinearLayout) view.findViewById(R.id.professors_list);
        showProfessors();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // From here on, showProfessors returns early until onCreateView sets the container again.
        mProfessorsList = null;
    }

    public void setProfessors(List<Professor> professors) {
        mProfessors = professors;
        showProfessors();
    }

    private void showProfessors() {
        if (mProfessorsList == null || mProfessors == null)
            return;

        // Every call rebuilds from scratch; without this, a second setProfessors would add
        // duplicate rows.
        mProfessorsList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (Professor professor : mProfessors) {
            View row = inflater.inflate(R.layout.item_professor, mProfessorsList, false);
            ((TextView) row.findViewById(R.id.professor_name)).setText(StringUtil.produceProfessorFullName(professor));

            // An empty or null bio leaves the bio view as the layout defines it.
            if (!StringUtil.stringIsNullOrEmpty(professor.getBio())) {
                TextView bio = (TextView) row.findViewById(R.id.professor_bio);
                // From Android N on, the two-argument Html.fromHtml with legacy mode is used;
                // older systems use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    bio.setText(Html.fromHtml(professor.getBio(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    bio.setText(Html.fromHtml(professor.getBio()));
                }
            }

            if (!StringUtil.stringIsNullOrEmpty(professor.getImageURL())) {
                ((SimpleDraweeView) row.findViewById(R.id.professor_image)).setImageURI(Uri.parse(professor.getImageURL()));
            }

            mProfessorsList.addView(row);
        }
    }
}
