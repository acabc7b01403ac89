package com.draratec.TGCviewer.accedoDev.interfaces;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Answers of the requests made through NetworkGateway. They come on a background thread.
 */
public interface NetworkInterface {

    void onDataReceived(Response response, Request request);

    void onCallFailed(Call call, Exception error);

    void onTagDataReceived(Response response, String requestTag);
}
