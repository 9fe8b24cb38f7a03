/*
 * Adds a progress hook to the response and failure callbacks.
 */
package com.selletix.comyouhttp;

public interface SelletixHttpUploadCallBack extends SelletixHttpCallBack {
    void onProgress(float percent);
}
