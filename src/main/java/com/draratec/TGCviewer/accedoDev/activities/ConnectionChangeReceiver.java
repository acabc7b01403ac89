package com.draratec.TGCviewer.accedoDev.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.draratec.TGCviewer.accedoDev.analytics.OmnitureTracking;
import com.draratec.TGCviewer.accedoDev.fragments.ui.AVPlayerFragment;
import com.draratec.TGCviewer.accedoDev.utils.NetworkStateUtil;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tells the screens that the network came or went. BaseActivity registers one on itself and
 * BaseFragment one more on the activity for each player fragment, so the activity is the context
 * each of them receives and several may hear the same change. Each passes the state on to the
 * activity (isActiveNetworkConnection) and to the activity's player fragments (networkStateChange),
 * but only to those last told another state: each change reaches each of them once.
 * A player fragment is not told of the state at its registration (the initial sticky broadcast):
 * it checks the network itself as it starts. Back online, what analytics cached offline is sent.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    // The state each activity and player fragment was last told.
    private static final Map<Object, Boolean> sLastTold = new WeakHashMap<Object, Boolean>();

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean online = NetworkStateUtil.isNetworkOnline(context);
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            if (changed(activity, online))
                activity.isActiveNetworkConnection(online);
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AVPlayerFragment && fragment.getView() != null
                        && changed(fragment, online) && !isInitialStickyBroadcast())
                    ((AVPlayerFragment) fragment).networkStateChange(online);
            }
        }
        if (online)
            OmnitureTracking.getInstance().sendCachedAnalytics();
    }

    /** Records the state for the target; true when it had been told another one or none. */
    private static boolean changed(Object target, boolean online) {
        Boolean last = sLastTold.put(target, online);
        return last == null || last != online;
    }
}
