package com.draratec.TGCviewer.accedoDev.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.draratec.TGCviewer.accedoDev.fragments.ui.CourseSearchFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.DigitalLibraryFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.SettingsFragment;

/**
 * The pages of MainActivity: My Courses, Search and Settings while online; My Courses and Settings
 * while offline. Each page is one fragment instance kept for the life of the adapter, so getItem
 * hands out the live page whatever the page count.
 */
public class MainActivitySectionsAdapter extends FragmentPagerAdapter {

    private static final int LIBRARY_PAGE = 0;
    private static final int SEARCH_PAGE = 1;
    private static final int SETTINGS_PAGE = 2;

    private final Fragment[] mPages = new Fragment[3];
    private boolean mIsConnected = true;

    public MainActivitySectionsAdapter(FragmentManager fm) {
        // Only the page on screen is resumed, so each page's onResume marks it as the current one.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mPages[LIBRARY_PAGE] = DigitalLibraryFragment.newInstance();
        mPages[SEARCH_PAGE] = CourseSearchFragment.newInstance();
        mPages[SETTINGS_PAGE] = SettingsFragment.newInstance();
    }

    /**
     * Three pages online, two offline (no search). The pager is told only when the count changes.
     */
    public void changeViewPagerSize(boolean isConnected) {
        if (mIsConnected == isConnected) return;
        mIsConnected = isConnected;
        notifyDataSetChanged();
    }

    /**
     * The page shown at a position: offline, position 1 is settings. Position 2 is settings in
     * both cases, so MainActivity may ask for it with two pages.
     */
    private int getPage(int position) {
        return (!mIsConnected && position == SEARCH_PAGE) ? SETTINGS_PAGE : position;
    }

    @Override
    public Fragment getItem(int position) {
        return mPages[getPage(position)];
    }

    @Override
    public int getCount() {
        return mIsConnected ? 3 : 2;
    }

    /**
     * Names the fragment by its page, not its position, so settings keeps its tag when it moves
     * between positions 1 and 2.
     */
    @Override
    public long getItemId(int position) {
        return getPage(position);
    }

    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) == object) return i;
        }
        return POSITION_NONE;
    }

    /**
     * The fragment manager may already hold the page (restored with the activity); that instance
     * is the one shown, so it replaces the cached one.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mPages[getPage(position)] = fragment;
        return fragment;
    }
}
