package com.draratec.TGCviewer.accedoDev.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.fragments.service.LoginPresenterFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.CreateAccountFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.LoginFragment;
import com.draratec.TGCviewer.accedoDev.fragments.ui.SplashFragment;

import draratec.com.framework.utils.StringUtil;

/**
 * The launcher. It shows SplashFragment first, then LoginFragment or CreateAccountFragment in
 * fragment_container; the retained LoginPresenterFragment makes their web calls.
 */
public class LoginActivity extends BaseActivity {

    private LoginPresenterFragment mDataFragment;
    private LoginFragment mLoginFragment;
    private View mLoadingView;
    private TextView mLoadingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mLoadingView = findViewById(R.id.loading_view);
        mLoadingText = (TextView) findViewById(R.id.loading_text);

        // The presenter is retained, so after a recreation the one already added is used.
        FragmentManager fm = getSupportFragmentManager();
        mDataFragment = (LoginPresenterFragment) fm.findFragmentByTag(LoginPresenterFragment.class.getName());
        if (mDataFragment == null) {
            mDataFragment = LoginPresenterFragment.newInstance();
            fm.beginTransaction().add(mDataFragment, LoginPresenterFragment.class.getName()).commit();
        }

        if (savedInstanceState == null) {
            switchFragment(SplashFragment.newInstance(), NO_ANIMATION);
        }
    }

    public LoginPresenterFragment getDataFragment() {
        return mDataFragment;
    }

    public void setLoginFragment(LoginFragment loginFragment) {
        mLoginFragment = loginFragment;
    }

    /** shows or hides the loading overlay with the text; callable from any thread **/
    public void showHideLoadingView(final String text, final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadingText.setText(StringUtil.stringIsNullOrEmpty(text) ? "" : text);
                mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Back on the create-account screen returns to the sign-in screen; elsewhere it leaves the app. **/
    @Override
    public void onBackPressed() {
        if (getCurrentFragment() instanceof CreateAccountFragment) {
            setLoginFragment(LoginFragment.newInstance());
            switchFragment(mLoginFragment, FADE_ANIMATION);
            return;
        }
        super.onBackPressed();
    }
}
