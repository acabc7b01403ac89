package com.draratec.TGCviewer.accedoDev.models;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One tab of a screen's tab bar: an icon with an off and an on image, a label and the clickable
 * view around them. Turning the tab on shows the on image and marks the label and view selected.
 */
public class CustomTab {

    private int mOffResource;
    private int mOnResource;
    private boolean mIsOn;
    private ImageView mIconImageView;
    private TextView mTabTextView;
    private View mTabView;

    public CustomTab(int offResource, int onResource) {
        mOffResource = offResource;
        mOnResource = onResource;
    }

    public void setIconImageView(ImageView iconImageView) {
        mIconImageView = iconImageView;
        mIconImageView.setImageResource(mIsOn ? mOnResource : mOffResource);
    }

    public void setTabTextView(TextView tabTextView) {
        mTabTextView = tabTextView;
    }

    public void setTabView(View tabView) {
        mTabView = tabView;
    }

    public View getTabView() {
        return mTabView;
    }

    public void setTabText(String text) {
        mTabTextView.setText(text);
    }

    public void setTabOnOff(boolean on) {
        mIsOn = on;
        mIconImageView.setImageResource(on ? mOnResource : mOffResource);
        mTabTextView.setSelected(on);
        mTabView.setSelected(on);
    }

    public void updateIconResourceOn(int onResource) {
        mOnResource = onResource;
        setTabOnOff(mIsOn);
    }

    public void updateIconResourceOff(int offResource) {
        mOffResource = offResource;
        setTabOnOff(mIsOn);
    }
}
