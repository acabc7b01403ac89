/*
 * Builds GET requests from a URL builder and runs them on the application's shared OkHttp client,
 * giving results to the listener. Offline, the listener's failure callback runs at once on the
 * caller's thread; otherwise both callbacks run on OkHttp's thread.
 */
package com.draratec.TGCviewer.accedoDev.utils;

import android.content.Context;

import com.draratec.TGCviewer.accedoDev.DraraTecApplication;
import com.draratec.TGCviewer.accedoDev.interfaces.NetworkInterface;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Makes plain requests with the application's HTTP client and hands the answers to its listener,
 * on OkHttp's thread. Without a network the request fails at once.
 */
public class NetworkGateway {

    private final NetworkInterface mListener;
    private final Context mContext;

    public NetworkGateway(NetworkInterface listener, Context context) {
        mListener = listener;
        mContext = context;
    }

    public void getRequest(HttpUrl.Builder urlBuilder) {
        Request request = new Request.Builder().url(urlBuilder.build()).get().build();
        Call call = DraraTecApplication.okHttpClient.newCall(request);
        // The Call is made first so the listener gets one even offline; it is never enqueued then.
        if (!NetworkStateUtil.isNetworkOnline(mContext)) {
            mListener.onCallFailed(call, new IOException("no network connection"));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mListener.onCallFailed(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response is closed once the listener returns, so the body must be read
                // inside onDataReceived.
                try {
                    mListener.onDataReceived(response, call.request());
                } finally {
                    response.close();
                }
            }
        });
    }
}
