package com.draratec.TGCviewer.accedoDev.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.activities.BaseActivity;
import com.draratec.TGCviewer.accedoDev.fragments.ui.CourseOverviewFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.LecturesFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.ProfessorsFragment;

/**
 * The pages of CourseActivity: 0 overview, 1 lectures, 2 professors. Each page is one fragment
 * instance, so getItem hands out the live page that CourseActivity pushes its data into.
 */
public class CourseActivitySectionsAdapter extends FragmentPagerAdapter {

    private final Fragment[] mPages = new Fragment[3];
    private final String[] mTitles;

    public CourseActivitySectionsAdapter(BaseActivity activity, String courseJson, int resumeLecturePosition, boolean isResumeLecture) {
        super(activity.getSupportFragmentManager());
        mPages[0] = CourseOverviewFragment.newInstance(courseJson);
        mPages[1] = LecturesFragment.newInstance(resumeLecturePosition, isResumeLecture);
        mPages[2] = ProfessorsFragment.newInstance();
        mTitles = new String[]{activity.getString(R.string.tab_overview), activity.getString(R.string.tab_lectures),
                activity.getString(R.string.tab_professors)};
    }

    @Override
    public Fragment getItem(int position) {
        return mPages[position];
    }

    /**
     * The fragment manager may already hold the page (restored with a recreated activity); that
     * instance is the one shown, so it replaces the new one.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        mPages[position] = (Fragment) super.instantiateItem(container, position);
        return mPages[position];
    }

    @Override
    public int getCount() {
        return mPages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }
}
