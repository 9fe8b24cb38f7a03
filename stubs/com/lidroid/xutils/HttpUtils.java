// Stand-in for xUtils 2's com.lidroid.xutils.HttpUtils: sends the request with okhttp 2.7.5
// (GET, or POST of RequestParams' fields as a UTF-8 form) and reports on okhttp's thread.
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class HttpUtils {
    private final OkHttpClient client = new OkHttpClient();

    public HttpUtils() {
    }

    public void send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
        send(method, url, null, callBack);
    }

    /**
     * onSuccess gets the body decoded as UTF-8 for a status below 300; onFailure gets the rest.
     */
    public void send(HttpRequest.HttpMethod method, String url, RequestParams params, final RequestCallBack<String> callBack) {
        Request.Builder builder = new Request.Builder().url(url);
        if (method == HttpRequest.HttpMethod.POST) {
            FormEncodingBuilder form = new FormEncodingBuilder();
            if (params != null) {
                for (String[] param : params.getBodyParams()) {
                    form.add(param[0], param[1]);
                }
            }
            builder.post(form.build());
        }
        callBack.onStart();
        // onSuccess and onFailure run on okhttp's worker thread, unlike xUtils, which delivers its
        // callbacks on the main thread.
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callBack.onFailure(new HttpException(e), e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String body;
                try {
                    body = new String(response.body().bytes(), "UTF-8");
                } catch (IOException e) {
                    callBack.onFailure(new HttpException(e), e.getMessage());
                    return;
                }
                if (response.code() >= 300) {
                    callBack.onFailure(new HttpException(response.code() + " " + response.message()), body);
                } else {
                    callBack.onSuccess(new ResponseInfo<String>(body));
                }
            }
        });
    }
}
