/*
 * Gives the app's fragments a shared base. onCreate caches the hosting BaseActivity. For
 * AVPlayerFragment instances alone, it also registers a ConnectionChangeReceiver for connectivity
 * broadcasts on that activity, and onDestroy unregisters it. Error dialogs go to the activity.
 * When a dialog is confirmed, id -100 logs the user out and any other id goes to
 * OnSimpleErrorClick. The empty methods are hooks that subclasses override.
 */
package com.draratec.TGCviewer.accedoDev.fragments.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.draratec.TGCviewer.accedoDev.R;
import com.draratec.TGCviewer.accedoDev.activities.BaseActivity;
import com.draratec.TGCviewer.accedoDev.activities.ConnectionChangeReceiver;
import com.draratec.TGCviewer.accedoDev.interfaces.ISimpleErrorDialog;
import com.draratec.TGCviewer.accedoDev.models.SimpleErrorDialogInfo;
import com.draratec.TGCviewer.accedoDev.utils.Error;

public class BaseFragment extends Fragment implements ISimpleErrorDialog {

    private BaseActivity mBaseActivity;
    private ConnectionChangeReceiver mConnectionReceiver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only AVPlayerFragment instances get a receiver in onCreate, and the null check covers a
        // receiver that was never created. If unregisterReceiver throws (for example, because the
        // receiver is not registered), Error.handleException handles it so teardown continues.
        if (this instanceof AVPlayerFragment && mConnectionReceiver != null) {
            try {
                mBaseActivity.unregisterReceiver(mConnectionReceiver);
            } catch (Exception e) {
                Error.handleException("mConnectionReceiver", e, this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the only assignment of mBaseActivity, so getBaseActivity returns null before
        // onCreate. The cast requires the host activity to be a BaseActivity.
        mBaseActivity = (BaseActivity) getActivity();
        if (this instanceof AVPlayerFragment) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mConnectionReceiver = new ConnectionChangeReceiver();
            mBaseActivity.registerReceiver(mConnectionReceiver, filter);
        }
    }

    public BaseActivity getBaseActivity() {
        return mBaseActivity;
    }

    public String getTagName() {
        return getClass().getName();
    }

    /**
     * For external overriding
     */
    public void mediaMountEvent(Intent intent) {
        //nothing here
    }

    public void networkStateChange(boolean isConnected) {
        //nothing here
    }

    /*
     * For external overriding
     */
    public void updateDownloadEvent() {
        //nothing here
    }

    public void showCredentialsExpirationWarning() {
        try {
            SimpleErrorDialogInfo dialogInfo = new SimpleErrorDialogInfo();
            // The id -100 is what onDialogOkClick checks to turn confirming this warning into a
            // logout.
            dialogInfo.setId(-100);
            dialogInfo.setMessage(getString(R.string.login_credentials_expiration));
            showErrorDialog(dialogInfo);
        } catch (Exception e) {
            Error.handleException("showCredentialsExpirationWarning", e, this);
        }
    }

    public void handleNetworkStateChange(boolean online) {
    }

    /**
     * Shows error dialog
     */
    public void showErrorDialog(SimpleErrorDialogInfo dialogInfo) {
        try {
            BaseActivity activity = (BaseActivity) getActivity();
            // getActivity is null once the fragment is detached, and the dialog is then skipped
            // without an error.
            if (activity != null) {
                activity.showErrorDialog(dialogInfo);
            }
        } catch (Exception e) {
            Error.handleException("showErrorDialog", e, this);
        }
    }

    @Override
    public void onDialogOkClick(int id) {
        // The activity's dialog state is reset for every id, before the logout or the subclass
        // hook runs.
        getBaseActivity().resetSimpleErrorDialog();
        if (id == -100) {
            getBaseActivity().appLogout();
        } else {
            OnSimpleErrorClick(id);
        }
    }

    protected void OnSimpleErrorClick(int id) {
        //blank
    }

    public void updateCoursesAfterConnectionChanged(boolean isConnected) {
        //nothing here
    }
}
