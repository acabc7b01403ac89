/*
 * Builds the tutorial pages as plain views rather than fragments. instantiateItem inflates a page,
 * sets its caption and adds it to the container, and destroyItem removes it. The view itself is
 * returned as the page's key, so isViewFromObject matches a page by identity.
 */
package com.draratec.TGCviewer.accedoDev.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.draratec.TGCviewer.accedoDev.R;

/**
 * The pages of TutorialActivity: an image with a caption each, one page per caption of
 * R.array.tutorial_captions (12; TutorialActivity treats page 11 as the last).
 */
public class TutorialImageAdapter extends PagerAdapter {

    private final Context mContext;
    private final String[] mCaptions;

    public TutorialImageAdapter(Context context) {
        mContext = context;
        // Read once, so the page count and every caption come from the same array for the
        // adapter's life.
        mCaptions = context.getResources().getStringArray(R.array.tutorial_captions);
    }

    @Override
    public int getCount() {
        return mCaptions.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inflated with attachToRoot false because it is added to the container
        // explicitly two lines below.
        View page = LayoutInflater.from(mContext).inflate(R.layout.item_tutorial_page, container, false);
        ((TextView) page.findViewById(R.id.tutorial_caption)).setText(mCaptions[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
