package com.draratec.TGCviewer.accedoDev.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network connection.
 */
public class NetworkStateUtil {

    public static boolean isNetworkOnline(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** whether the active connection is mobile data **/
    public static boolean isConnectedMobile(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** whether the device has a mobile data network at all **/
    public static boolean isCellularDataDevice(Context context) {
        return connectivity(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
