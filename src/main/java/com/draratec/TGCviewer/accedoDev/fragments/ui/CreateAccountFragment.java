/*
 * Shows a sign-up form, checks its fields in a fixed order, and passes a valid email, password and
 * trimmed names to the LoginActivity's data fragment to create the account. The create button and
 * the Done action on the confirm-password field both run the same createAccount path. Validation
 * stops at the first failed check and shows one error dialog. A touch listener on the terms text
 * maps each touch to a character offset, so a tap on the "Terms and Conditions" or "Privacy
 * Policy" phrase opens an EULAFragment dialog. The view is inflated once and kept in mLayoutView.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.activities.LoginActivity;
import com.draratec.TGCviewer.accedoDev.activities.TutorialActivity;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureScreens;
import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.common.Enums;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;

import draratec.com.framework.utils.StringUtil;

public class CreateAccountFragment extends BaseFragment {

	/**
	 * These phrases are searched for in the terms text to find the tappable ranges, so they must
	 * appear in the displayed string exactly as written here.
	 */
	private final static String PRIVACY_POLICY = "Privacy Policy";
	private final static String TERMS_AND_CONDITIONS = "Terms and Conditions";
	private final static String SPACE = " ";
	/**
	 * Passwords shorter than this are rejected: a 5-character password passes and a 4-character
	 * one fails.
	 */
	private static final int PASSWORD_MIN_LEN = 5;

	private View mLayoutView;
	private RelativeLayout mCreateButton, mCancelButton;
	private EditText mEmailEditText, mFirstNameText, mLastNameText, mPasswordText, mConfirmPasswordText;
	private TextView mTermsAndConditionsText, mLearnMoreLink;
	private CheckBox mTermsAndConditionsCheckBox;

	public CreateAccountFragment() {
	}

	/**
	 * Creates the fragment with an empty arguments bundle; the fragment reads no arguments.
	 */
	public static CreateAccountFragment newInstance() {

		Bundle args = new Bundle();

		CreateAccountFragment fragment = new CreateAccountFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reports the screen view once per fragment creation, not on every resume.
		OmnitureTracking.getInstance().trackScreen(OmnitureScreens.CREATE_ACCOUNT_SCREEN, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the view built on the first call, so a fragment the user comes back to keeps its
		// typed text and listeners and is not bound a second time.
		if (mLayoutView != null) {
			return mLayoutView;
		}
		View viewLayout = inflater.inflate(R.layout.fragment_create_account, container, false);

		mCreateButton = (RelativeLayout) viewLayout.findViewById(R.id.create_account_button);
		mCancelButton = (RelativeLayout) viewLayout.findViewById(R.id.cancel_button);
		mLearnMoreLink = (TextView)viewLayout.findViewById(R.id.learn_more_link);
		mEmailEditText = (EditText) viewLayout.findViewById(R.id.edit_email);
		mFirstNameText = (EditText) viewLayout.findViewById(R.id.edit_first_name);
		mLastNameText = (EditText) viewLayout.findViewById(R.id.edit_last_name);
		mPasswordText = (EditText) viewLayout.findViewById(R.id.edit_password);
		mConfirmPasswordText = (EditText) viewLayout.findViewById(R.id.edit_confirm_password);

		mTermsAndConditionsCheckBox = (CheckBox) viewLayout.findViewById(R.id.checkbox_terms);
		mTermsAndConditionsText = (TextView) viewLayout.findViewById(R.id.text_terms);
		// The listener's constructor reads the terms text at once, so it must be created after the
		// text view is found.
		mTermsAndConditionsText.setOnTouchListener(new PrivacyTermsTouch());

		OnViewButtonClick buttonListener = new OnViewButtonClick();

		mCreateButton.setOnClickListener(buttonListener);
		mCancelButton.setOnClickListener(buttonListener);
		mLearnMoreLink.setOnClickListener(buttonListener);

		// Only the confirm-password field gets this listener, so Done on that field submits the
		// form.
		FocusNextListener editorActionListener = new FocusNextListener();

		mConfirmPasswordText.setOnEditorActionListener(editorActionListener);
		
		mLayoutView = viewLayout;
		return viewLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this fragment as the activity's current fragment each time it comes to the
		// front.
		getBaseActivity().setCurrentFragment(this);
	}

	/**
	 * Checks run in this order: blank fields, email format, password length, space in the
	 * password, password match, terms checkbox, then network; the first failure shows its dialog
	 * and returns. Example: an empty first name together with a bad email shows only the
	 * blank-field message. The host activity is cast to LoginActivity for the final call.
	 */
	private void createAccount() {

		try {

			// hide keyboard
			View currentFocus = getActivity().getCurrentFocus();
			if (currentFocus != null) {
				InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			}

			String email = mEmailEditText.getText().toString();
			// Names are trimmed of extra spaces and written back into the fields, so the user sees
			// exactly the value that is checked and sent; email and passwords are used as typed.
			String firstName = StringUtil.trimExtraSpaces(mFirstNameText.getText().toString());
			String lastName = StringUtil.trimExtraSpaces(mLastNameText.getText().toString());
			String password = mPasswordText.getText().toString();
			String confirmPass = mConfirmPasswordText.getText().toString();
			boolean isChecked = mTermsAndConditionsCheckBox.isChecked();

			mFirstNameText.setText(firstName);
			mLastNameText.setText(lastName);

			SimpleErrorDialogInfo dialogInfo = new SimpleErrorDialogInfo();

			if (StringUtil.stringIsNullOrEmpty(email)
				|| StringUtil.stringIsNullOrEmpty(firstName)
				|| StringUtil.stringIsNullOrEmpty(lastName)
				|| StringUtil.stringIsNullOrEmpty(password)
				|| StringUtil.stringIsNullOrEmpty(confirmPass)) {

				dialogInfo.setMessage(getString(R.string.em_12_4_blank_field));
				showErrorDialog(dialogInfo);
				return;

			} else if (!StringUtil.validateEmailString(email)) {

				dialogInfo.setMessage(getString(R.string.em_12_4_email_format));
				showErrorDialog(dialogInfo);
				return;

			} else if (password.length() < PASSWORD_MIN_LEN) {

				// Length counts characters and is checked before spaces, so "ab c" fails on
				// length, not on the space.
				dialogInfo.setMessage(getString(R.string.em_12_4_password_length));
				showErrorDialog(dialogInfo);
				return;

			} else if (password.contains(SPACE)) {

				// Only the plain space character is rejected here; other whitespace passes this
				// check.
				dialogInfo.setMessage(getString(R.string.em_12_4_password_space));
				showErrorDialog(dialogInfo);
				return;

			} else if (password.compareTo(confirmPass) != 0) {

				// compareTo is 0 only for identical strings, so a difference in letter case counts
				// as a mismatch.
				dialogInfo.setMessage(getString(R.string.em_12_4_password_match));
				showErrorDialog(dialogInfo);
				return;

			} else if (!isChecked) {

				dialogInfo.setMessage(getString(R.string.em_12_4_terms_check));
				showErrorDialog(dialogInfo);
				return;

			} else if (!NetworkStateUtil.isNetworkOnline(getActivity())) {

				// Connectivity is checked last, so an offline user still sees field errors first;
				// this dialog also gets a title.
				dialogInfo.setTitle(getString(R.string.feature_requires_connectivity_title));
				dialogInfo.setMessage(getString(R.string.feature_requires_connectivity_text));
				showErrorDialog(dialogInfo);
				return;
			}

			((LoginActivity)getActivity()).getDataFragment().createAccount(email, password, firstName, lastName);

		} catch (Exception e) {
			// Any exception during validation or submission is logged through the shared handler
			// and then shown with the blank-field message.
			com.draratec.TGCviewer.accedoDev.utils.Error.handleException("createAccount", e, CreateAccountFragment.this);
			SimpleErrorDialogInfo dialogInfo = new SimpleErrorDialogInfo();
			dialogInfo.setMessage(getString(R.string.em_12_4_blank_field));
			showErrorDialog(dialogInfo);
		}
	}


	/**
	 * Only the Done action on the confirm-password field is acted on.
	 */
	private class FocusNextListener implements TextView.OnEditorActionListener {

		@SuppressWarnings("incomplete-switch")
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (v.getId()) {
				case R.id.edit_confirm_password:
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						createAccount();
					}
					break;
			}

			// Returning false leaves the action unconsumed, so default handling of the action
			// still runs.
			return false;
		}
	}

	private class OnViewButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.create_account_button:

					createAccount();

					break;

				case R.id.cancel_button:

					// Cancel behaves like the back key.
					getActivity().onBackPressed();
					break;

				case R.id.learn_more_link:

					Intent intent = new Intent(getActivity(), TutorialActivity.class);
					getActivity().startActivity(intent);
					break;
			}
		}
	}

	/**
	 * A tap counts only if both the down and the up land inside the same phrase's character range.
	 * The pressed flags carry the result of the down event to the up event.
	 */
	private class PrivacyTermsTouch implements View.OnTouchListener {

		private int terms_start, terms_end, privacy_start, privacy_end;

		private boolean term_pressed;
		private boolean privacy_pressed;

		public PrivacyTermsTouch() {

			terms_start = mTermsAndConditionsText.getText().toString().indexOf(TERMS_AND_CONDITIONS);
			terms_end = terms_start + TERMS_AND_CONDITIONS.length();
			privacy_start = mTermsAndConditionsText.getText().toString().indexOf(PRIVACY_POLICY);
			// The privacy range ends on the phrase's last character index, while the terms range
			// ends one past its last character; both are compared inclusively.
			privacy_end = privacy_start + PRIVACY_POLICY.length() - 1;
		}

		@SuppressWarnings("incomplete-switch")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			int id = v.getId();

			if (id == R.id.text_terms) {
				LoginActivity activity = (LoginActivity) getActivity();

				TextView widget = (TextView) v;
				Layout layout = widget.getLayout();
				int x = (int) event.getX();
				int y = (int) event.getY();
				// The offset stays 0 while the text has no layout yet.
				int off = 0;

				if (layout != null) {
					// Maps the touch y to a line, then maps x within that line to a character
					// offset.
					int line = layout.getLineForVertical(y);
					off = layout.getOffsetForHorizontal(line, x);
				}

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						this.term_pressed = (off >= terms_start && off <= terms_end);
						this.privacy_pressed = (off >= privacy_start && off <= privacy_end);
						// Consuming the down event is needed to receive the matching up event.
						return true;

					case MotionEvent.ACTION_UP:

						// Each flag is rechecked against the up position, so a drag from one
						// phrase to the other opens nothing.
						if (this.term_pressed && off >= terms_start && off <= terms_end) {

							if (activity != null) {
								EULAFragment dialog = EULAFragment.newInstance(
									getString(R.string.eula_terms_and_conditions),
									Enums.EULA.TERMS_CONDITIONS
								);
								dialog.show(getFragmentManager(), dialog.getTag());
							}
							return true;
						} else if (this.privacy_pressed && off >= privacy_start && off <= privacy_end) {

							EULAFragment dialog = EULAFragment.newInstance(
								getString(R.string.eula_privacy_policy),
								Enums.EULA.PRIVACY_POLICY
							);
							dialog.show(getFragmentManager(), dialog.getTag());
							return true;
						}
						// An up outside both phrases clears the flags and then returns false.
						this.term_pressed = this.privacy_pressed = false;
						break;

					case MotionEvent.ACTION_HOVER_EXIT:
						this.term_pressed = this.privacy_pressed = false;
						break;
				}
			}
			return false;
		}
	}

	/**
	 * Only error type 2 is handled, by going back through the host activity; other types do
	 * nothing.
	 */
	@Override protected void OnSimpleErrorClick(int type) {

		switch (type) {
			case 2:

				LoginActivity activity = (LoginActivity) getActivity();
				if (activity != null) {
					activity.onBackPressed();
				}

				break;
		}

	}
}
