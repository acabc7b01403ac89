package com.draratec.TGCviewer.accedoDev.models;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.draratec.TGCviewer.accedoDev.R;

/**
 * One segment of a segmented filter control: a text segment that changes colour, or an image
 * segment that swaps its off and on images. The clickable container around the segment is marked
 * selected while the segment is on.
 */
public class SegmentedButton {

    private final Context mContext;
    private TextView mTextView;
    private ImageView mImageView;
    private int mOffResource;
    private int mOnResource;

    public SegmentedButton(Context context, TextView textView) {
        mContext = context;
        mTextView = textView;
    }

    public SegmentedButton(Context context, ImageView imageView, int offResource, int onResource) {
        mContext = context;
        mImageView = imageView;
        mOffResource = offResource;
        mOnResource = onResource;
    }

    /**
     * Every segment looks alike wherever it sits, so position and count (of the segment in its
     * control) change nothing here.
     */
    public void setTabOnOff(boolean on, int position, int count) {
        View segment;
        if (mTextView != null) {
            mTextView.setTextColor(ContextCompat.getColor(mContext, on ? R.color.white : R.color.primary));
            segment = mTextView;
        } else {
            mImageView.setImageResource(on ? mOnResource : mOffResource);
            segment = mImageView;
        }
        ((View) segment.getParent()).setSelected(on);
    }
}
