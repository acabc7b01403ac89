/*
 * Builds the sign-in form and sends its two actions to the host LoginActivity's data fragment. The
 * email field suggests entries from the app state's login list. The three buttons share one click
 * listener, and Done on the password field also calls login(). Sign-in and forgot password both
 * hide the keyboard, check the fields and the network in a fixed order, and show the first failure
 * in an error dialog. Only when every check passes is the request handed to the data fragment, so
 * the host must be a LoginActivity for the cast to work.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.activities.LoginActivity;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;

import draratec.com.framework.utils.StringUtil;

/**
 * Sign-in screen: email (offering the emails that signed in on this device before) and password,
 * forgot password, and the way to the create-account screen. The web calls go through the host
 * LoginActivity's data fragment.
 */
public class LoginFragment extends BaseFragment {

	/**
	 * Its adapter is set once in onCreateView, so the suggestions are the login list as it stood
	 * when the view was made.
	 */
	private AutoCompleteTextView mEmailEditText;
	private EditText mPasswordText;

	public static LoginFragment newInstance() {
		Bundle args = new Bundle();
		LoginFragment fragment = new LoginFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewLayout = inflater.inflate(R.layout.fragment_login, container, false);

		mEmailEditText = (AutoCompleteTextView) viewLayout.findViewById(R.id.edit_login_email);
		mPasswordText = (EditText) viewLayout.findViewById(R.id.edit_login_password);
		// The dropdown offers entries from the stored login list while the user types an email.
		mEmailEditText.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line,
				DraraTecApplication.getInstance().getAppStateInfo().getUserLoginList()));

		OnViewButtonClick buttonListener = new OnViewButtonClick();
		viewLayout.findViewById(R.id.login_button).setOnClickListener(buttonListener);
		viewLayout.findViewById(R.id.forgot_password_button).setOnClickListener(buttonListener);
		viewLayout.findViewById(R.id.create_account_link).setOnClickListener(buttonListener);

		// Done on the password field signs in.
		mPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();
				}
				// Returning false leaves the action unconsumed, so the editor's default Done
				// handling still runs after login().
				return false;
			}
		});
		return viewLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered again on each resume, so the activity points at this fragment whenever the
		// screen comes back.
		getBaseActivity().setCurrentFragment(this);
	}

	private void login() {
		hideKeyboard();
		String email = mEmailEditText.getText().toString().trim();
		String password = mPasswordText.getText().toString();

		// The blank check comes before the network check, and no email format check is done here,
		// unlike forgotPassword.
		if (StringUtil.stringIsNullOrEmpty(email) || StringUtil.stringIsNullOrEmpty(password)) {
			showMessage(getString(R.string.em_12_4_blank_field));
		} else if (!NetworkStateUtil.isNetworkOnline(getActivity())) {
			showMessage(getString(R.string.no_network_text));
		} else {
			// Another user than the last one gets the local courses and downloads cleared and is
			// added to the login list.
			boolean otherUser = !email.equalsIgnoreCase(DraraTecApplication.getInstance().getAppStateInfo().getLastLoggedUser());
			((LoginActivity) getActivity()).getDataFragment().userLogin(email, password, false, otherUser);
		}
	}

	/** sends the reset mail to the address in the email field **/
	private void forgotPassword() {
		hideKeyboard();
		String email = mEmailEditText.getText().toString().trim();

		// Checks run in order (blank, then format, then network), so the user sees only the first
		// failure: "abc" gets the format message even when offline.
		if (StringUtil.stringIsNullOrEmpty(email)) {
			showMessage(getString(R.string.em_12_4_blank_field));
		} else if (!StringUtil.validateEmailString(email)) {
			showMessage(getString(R.string.em_12_4_email_format));
		} else if (!NetworkStateUtil.isNetworkOnline(getActivity())) {
			showMessage(getString(R.string.no_network_text));
		} else {
			((LoginActivity) getActivity()).getDataFragment().forgotPassword(email);
		}
	}

	/**
	 * The dialog info gets no id, so the dialog's button reports the default id.
	 */
	private void showMessage(String message) {
		SimpleErrorDialogInfo dialogInfo = new SimpleErrorDialogInfo();
		dialogInfo.setMessage(message);
		showErrorDialog(dialogInfo);
	}

	private void hideKeyboard() {
		// With no focused view there is no window token to hide the keyboard from, so the step is
		// skipped.
		View currentFocus = getActivity().getCurrentFocus();
		if (currentFocus != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	private class OnViewButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Clicks from any other view fall through with no action.
			switch (v.getId()) {
				case R.id.login_button:
					login();
					break;

				case R.id.forgot_password_button:
					forgotPassword();
					break;

				case R.id.create_account_link:
					// No fields are checked here; the create-account fragment simply replaces this
					// one.
					getBaseActivity().switchFragment(CreateAccountFragment.newInstance(), "fade");
					break;
			}
		}
	}
}
