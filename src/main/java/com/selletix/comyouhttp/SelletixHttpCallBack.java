package com.selletix.comyouhttp;

import java.io.IOException;

/**
 * Callbacks from SelletixHttpClient are posted through its Handler, so they run on the thread that
 * created the client.
 */
public interface SelletixHttpCallBack {
    void onFailure(String url, IOException e);

    void onResponse(final String response);

}
