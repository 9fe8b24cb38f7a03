// Stand-in for xUtils 2's com.lidroid.xutils.http.callback.RequestCallBack: the callbacks
// HttpUtils.send calls.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

    /** Called on the sending thread before the request goes out. */
    public void onStart() {
    }

    /** Never called: no caller uses progress. */
    public void onLoading(long total, long current, boolean isUploading) {
    }

    public abstract void onSuccess(ResponseInfo<T> responseInfo);

    public abstract void onFailure(HttpException error, String msg);
}
