/*
 * Shows a swipeable tutorial of pages in a ViewPager, with back, next and close buttons and a
 * circle indicator. Every page change, whether from a swipe or a button, reaches ViewPagerSlide,
 * which relabels the buttons through setButtonState. FadeInSlide turns the sliding into a
 * cross-fade. Both setButtonState and the click handler treat page 11 as the last page.
 */
package com.draratec.TGCviewer.accedoDev.activities;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.adapters.TutorialImageAdapter;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureScreens;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.utils.Error;
import com.draratec.TGCviewer.accedoDev.widgets.CircleSlideIndicator;

/**
 * Tutorial Activity
 */
public class TutorialActivity extends BaseActivity
{	
	private ViewPager mPager;
	private CircleSlideIndicator mSlideIndicator;
	private Animation mFadeIn;
	private Button mBackButton;
	private Button mNextButton;
	private View mCloseButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		OmnitureTracking.getInstance().trackScreen(OmnitureScreens.TUTORIAL_SCREEN, null);

		DraraTecApplication.getInstance().saveAppStateInfo();


		// Any exception while building the views is passed to Error.handleException with the
		// method name, instead of being thrown.
		try
		{
			mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

			mNextButton = (Button)findViewById(R.id.next_button);
			mBackButton = (Button)findViewById(R.id.back_button);
			mCloseButton = findViewById(R.id.close_button);

			OnViewButtonClick viewButtonOnClick = new OnViewButtonClick();
			mNextButton.setOnClickListener(viewButtonOnClick);
			mBackButton.setOnClickListener(viewButtonOnClick);
			mCloseButton.setOnClickListener(viewButtonOnClick);
			ViewPagerSlide viewPagerSlide = new ViewPagerSlide();
			mPager = (ViewPager)findViewById(R.id.pager);
			PagerAdapter pagerAdapter = new TutorialImageAdapter(this);
			mPager.setAdapter(pagerAdapter);
			// The pager and the indicator get the same listener. setButtonState derives everything
			// from the current item, so repeated calls for one change give the same labels.
			mPager.addOnPageChangeListener(viewPagerSlide);
			// The true argument reverses the drawing order, so the page on the left is drawn on
			// top during the fade.
			mPager.setPageTransformer(true, new FadeInSlide());
			mSlideIndicator = (CircleSlideIndicator)findViewById(R.id.slide_indicator);
			mSlideIndicator.setViewPager(mPager);
			mSlideIndicator.setOnPageChangeListener(viewPagerSlide);
		}
		catch (Exception e)
		{
			Error.handleException("onCreate", e, this);
		}
	}

	/**
	 * Sets button state
	 */
	private void setButtonState()
	{
		try
		{
			// Page 0 shows "no thanks" and "begin tour". Pages 1 to 10 show "back" and "next".
			// Page 11 and above show "back" and "end tour". The close button is visible only on
			// pages 1 to 10.
			int position = mPager.getCurrentItem();
			
			if (position > 0)
			{
				mBackButton.setText(getString(R.string.tutorial_back));
				mNextButton.setText(position < 11 ? getString(R.string.tutorial_next) : getString(R.string.tutorial_end_tour));
			}
			else
			{
				mBackButton.setText(getString(R.string.tutorial_no_thanks));
				mNextButton.setText(getString(R.string.tutorial_begin_tour));
			}

			mCloseButton.setVisibility(position > 0 && (position < 11) ? View.VISIBLE : View.GONE);
		}
		catch (Exception e)
		{
			Error.handleException("setPagerState", e, this);
		}
	}

	/**
	 * View button click handler
	 */
	private class OnViewButtonClick implements View.OnClickListener
	{
		/**
		 * Click event to handle user pressing the button
		 */
		@Override
		public void onClick(View view)
		{
			switch(view.getId()) 
			{
				case R.id.back_button:
					// On the first page, back leaves the tutorial instead of paging.
					if (mPager.getCurrentItem() == 0) 
					{
						onBackPressed();
						finish();
					}
					
					mPager.setCurrentItem(mPager.getCurrentItem() - 1);
					mPager.startAnimation(mFadeIn);
					break;
				case R.id.close_button:
					finish();
					break;
				case R.id.next_button:
					// On page 11, next finishes the tutorial.
					if (mPager.getCurrentItem() == 11)
					{
						finish();
					}
					
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
					mPager.startAnimation(mFadeIn);
					break;
			}
		}
	}

	/**
	 * Pager slider View change handler
	 */
	private class ViewPagerSlide implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageScrollStateChanged(int state)
		{}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels)
		{}

		@Override
		public void onPageSelected(int position)
		{
			setButtonState();
		}
	}

	/** 
	 * Fade in slide on ViewPager
	 */
	private class FadeInSlide implements ViewPager.PageTransformer
	{

		@Override
		public void transformPage(View view, float position)
		{
			// Translating by the negative page offset cancels the pager's own horizontal movement,
			// so pages stay in place and only fade. Example: at position 0.25 the view is shifted
			// back a quarter of its width and drawn at alpha 0.75.
			float offset = -position * view.getWidth();
			view.setTranslationX(offset);
	 
			if ((position <= -1.0f) || (position >= 1.0f))
			{
				// Pages a full width or more away are made fully transparent.
				view.setAlpha(0.0f);
			}
			else if (position == 0.0f)
			{
				view.setAlpha(1.0f);
			}
			else
			{
				view.setAlpha(1.0f - Math.abs(position));
			}
		}
	}
}
