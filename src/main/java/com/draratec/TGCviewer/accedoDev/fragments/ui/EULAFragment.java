/*
 * Shows a titled web page, either the privacy policy or the terms and conditions, as a dialog or
 * as an embedded view. newInstance stores the title and the enum ordinal in the arguments.
 * onCreate reads the type for screen tracking, and onResume sets the title and loads a bundled
 * HTML asset chosen by type and device manufacturer. The web view stays hidden behind a progress
 * bar until the page finishes loading. In dialog mode, onStart sizes the window from dimension
 * resources and shows the header with its close button.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureScreens;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.common.Enums;

public class EULAFragment extends BaseDialogFragment {

	public static final String TITLE = "title";
	public static final String TYPE = "type";

	private ImageView mCloseButton;
	private TextView mTitleText;
	private WebView mWebView;
	private ProgressBar mLoadingView;
	private RelativeLayout mDialogHeaderLayout;

	private int mWidth, mHeight;

	public static EULAFragment newInstance(String title, Enums.EULA type) {

		EULAFragment fragment = new EULAFragment();
		Bundle bundle = new Bundle();
		bundle.putString(TITLE, title);
		// The type is stored as its ordinal and read back through values(), so reordering the enum
		// constants changes which page a stored bundle maps to.
		bundle.putInt(TYPE, type.ordinal());

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle data = this.getArguments();
		// Arguments are read without a null check here; only the privacy policy is tracked as a
		// screen.
		Enums.EULA typeEula = Enums.EULA.values()[data.getInt(TYPE)];
		if (typeEula.equals(Enums.EULA.PRIVACY_POLICY)) {
			OmnitureTracking.getInstance().trackScreen(OmnitureScreens.PRIVACY_POLICY_SCREEN, null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View viewLayout = inflater.inflate(R.layout.fragment_eula_layout, container, false);

		mCloseButton = (ImageView) viewLayout.findViewById(R.id.close_button);
		mTitleText = (TextView) viewLayout.findViewById(R.id.title_text);
		mWebView = (WebView) viewLayout.findViewById(R.id.webview);
		mLoadingView = (ProgressBar) viewLayout.findViewById(R.id.loading_progress_view);
		mDialogHeaderLayout = (RelativeLayout) viewLayout.findViewById(R.id.dialog_header_layout);

		if (mWebView != null) {
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setSupportZoom(true);
			mWebView.setWebViewClient(new infoWebClient());
		}

		// The sizes are read here because onStart, which applies them, runs after this method.
		mHeight = (int) getResources().getDimension(R.dimen.eula_dialog_height);
		mWidth = (int) getResources().getDimension(R.dimen.eula_dialog_width);

		mCloseButton.setOnClickListener(new WatchButtonListener());
		return viewLayout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}

	@Override
	public void onDestroyView() {

		// With a retained instance, the dialog's dismiss listener is cleared before the view is
		// destroyed, so the teardown does not trigger it.
		if ((getDialog() != null) && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		try {

			Bundle data = this.getArguments();

			if (data != null) {
				if (data.containsKey(TITLE)) {
					mTitleText.setText(data.getString(TITLE));
				}

				if (data.containsKey(TYPE)) {

					// The page is chosen by type and by whether the manufacturer string matches,
					// ignoring case. Loading runs on every resume, so returning to the fragment
					// reloads the page.
					boolean isKindle = Build.MANUFACTURER.equalsIgnoreCase("Amazon");
					Enums.EULA typeEula = Enums.EULA.values()[data.getInt(TYPE)];

					switch (typeEula) {
						case PRIVACY_POLICY:
							if (isKindle) {
								this.mWebView.loadUrl("file:///android_asset/eula/pp_kindle.html");
							} else {
								this.mWebView.loadUrl("file:///android_asset/eula/tgcPrivacyPolicy.html");
							}
							break;

						case TERMS_CONDITIONS:
							if (isKindle) {
								this.mWebView.loadUrl("file:///android_asset/eula/t&c_kindle.html");
							} else {
								this.mWebView.loadUrl("file:///android_asset/eula/t&c_android.html");
							}
							break;
					}
				}
			}

		} catch (Exception e) {
			com.draratec.TGCviewer.accedoDev.utils.Error.handleException("onResume", e, EULAFragment.this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (getShowsDialog()) {
			// Only a shown dialog has a window to size; when embedded, the fragment keeps the
			// container's layout and hides the header.
			getDialog().getWindow().setLayout(mWidth, mHeight);
		}

		mDialogHeaderLayout.setVisibility(getShowsDialog() ? View.VISIBLE : View.GONE);
	}

	public class infoWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// mailto links go to an email app, and every other link loads in the same web view.
			// Returning true means the web view never navigates on its own.
			if (url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				// a device may have no email app
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					com.draratec.TGCviewer.accedoDev.utils.Error.handleException("shouldOverrideUrlLoading", e, EULAFragment.this);
				}
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs for each finished page, including links loaded through
			// shouldOverrideUrlLoading.
			mWebView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(ProgressBar.GONE);
		}
	}

	private class WatchButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				// Every click dismisses mDialog, whatever view sent it.
				default:
					mDialog.dismiss();
					break;
			}

		}
	}
}
