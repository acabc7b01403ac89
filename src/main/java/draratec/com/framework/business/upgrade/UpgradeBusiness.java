/*
 * Asks the server for its force-upgrade information. The Kindle flag set at construction chooses
 * platform=kindle or platform=android as the query parameter of the GET that getForceUpgradeInfo
 * sends, and the callback receives the answer.
 */
package draratec.com.framework.business.upgrade;

import android.content.Context;

import draratec.com.framework.business.BaseBusiness;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

/**
 * The server's force-upgrade information for this platform (ForceUpgrade JSON).
 */
public class UpgradeBusiness extends BaseBusiness {

    private final boolean mIsKindle;

    public UpgradeBusiness(Context context, boolean isKindle, OkHttpClient httpClient) {
        super(context, httpClient);
        mIsKindle = isKindle;
    }

    public Call getForceUpgradeInfo(Callback callback) {
        return get(url("/api/upgrade").addQueryParameter("platform", mIsKindle ? "kindle" : "android").build(), callback);
    }
}
