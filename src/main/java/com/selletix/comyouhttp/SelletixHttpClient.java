/*
 * Sends requests to one fixed URL and hands each result back through a Handler made in the
 * constructor. GET and form POST go through xUtils HttpUtils, with fields taken from a
 * SelletixHttpProgram. File upload builds an OkHttp multipart body from a SelletixHttpFileProgram
 * plus the program's text fields. Every callback is posted to the handler rather than called on
 * the library's worker thread. The xUtils paths report failures with a null exception, while the
 * upload path passes the real IOException.
 */
package com.selletix.comyouhttp;

import android.os.Handler;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SelletixHttpClient {
    /**
     * Every request method targets this single URL, and failure callbacks report it back so
     * callers can tell requests apart.
     */
    private String url;
    private Handler handler;
    private String TAG = "SelletixHttpClient";

    public SelletixHttpClient(String url) {
        this.url = url;
        // The no-argument Handler binds to the calling thread's Looper, so the client must be
        // constructed on a thread that has one or this throws.
        handler = new Handler();
    }

    /**
     * A new HttpUtils is created per call, and the response body string is delivered to onResponse
     * through the handler.
     */
    public void getAsync(final SelletixHttpCallBack selletixHttpCallBack) {
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
                url,
                new RequestCallBack<String>() {

                    // Start and progress events are ignored, so the caller hears only success or
                    // failure.
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The result is read on the xUtils callback thread and captured in a final
                        // local so the posted Runnable can use it.
                        final String responseStr = responseInfo.result;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                selletixHttpCallBack.onResponse(responseStr);
                            }
                        });
                    }


                    @Override
                    public void onFailure(HttpException e, String s) {

                        // The xUtils exception and message are dropped; implementations of
                        // onFailure must accept a null exception here.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                selletixHttpCallBack.onFailure(url, null);
                            }
                        });
                    }
                });
    }

    /**
     * Only the program's RequestParams are sent, which add() fills alongside its map and form
     * builder.
     */
    public void postAsync(SelletixHttpProgram program, final SelletixHttpCallBack selletixHttpCallBack) {
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                url,
                program.getRequestParams(),
                new RequestCallBack<String>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        final String responseStr = responseInfo.result;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                selletixHttpCallBack.onResponse(responseStr);
                            }
                        });
                    }


                    // As in getAsync, the error details are discarded and onFailure receives null.
                    @Override
                    public void onFailure(HttpException e, String s) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                selletixHttpCallBack.onFailure(url, null);
                            }
                        });
                    }

                });
    }

    /**
     * Each file becomes two form parts, and the program's text fields are appended after them;
     * program must be non-null because getPrograms is called on it.
     */
    public void postFile(SelletixHttpProgram program, SelletixHttpFileProgram fileProgram, final SelletixHttpUploadCallBack selletixHttpUploadCallBack) {

        // With no files, the method only logs and returns, so neither callback ever fires.
        if (fileProgram == null || fileProgram.getPrograms() == null || fileProgram.getPrograms().size() <= 0) {
            Log.e(TAG, " file is empty");
            return;


        }

        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (Map.Entry<String, File> fileEntry : fileProgram.getPrograms().entrySet()) {

            // each file is sent together with an extra "<name>_extension" part
            String name = fileEntry.getKey();
            File file = fileEntry.getValue();
            // The extension is the text after the last dot: "photo.v2.jpg" gives "jpg", "README"
            // gives an empty string, and ".hidden" gives "hidden".
            String[] fileNameArray = file.getName().split("\\.");
            String extension = "";
            if (fileNameArray.length > 1) {
                extension = fileNameArray[fileNameArray.length - 1];
            }

            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            // The extension travels as its own text part named after the file's field plus
            // "_extension", sent with no media type.
            multipartBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"" + name + "_extension\""),
                    RequestBody.create(null, extension));

            multipartBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"" + name + "\";filename=\"" + file.getName() + "\""),
                    fileBody);

        }

        // This map is null if add was never called on the program, in which case only the file
        // parts are sent.
        HashMap<String, String> fields = program.getPrograms();
        if (fields != null) {

            for (Map.Entry<String, String> fieldEntry : fields.entrySet()) {
                String key = fieldEntry.getKey();
                String value = fieldEntry.getValue();
                multipartBuilder.addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                        RequestBody.create(null, value));
            }

        }


        final Request request = new Request.Builder()
                .url(url)
                .post(multipartBuilder.build())
                .build();

        // Each upload uses a fresh OkHttpClient, so no connection pool or settings are shared
        // between uploads.
        OkHttpClient okHttpClient = new OkHttpClient();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the xUtils paths, the actual IOException reaches the caller.
                        selletixHttpUploadCallBack.onFailure(url, e);
                    }
                });
            }

            @Override
            public void onResponse(final Response response) {
                // The body is read here, on OkHttp's thread; only the callback runs on the
                // handler's thread.
                try {
                    // Any HTTP status reaches this point, and the body is passed on without
                    // checking the response code.
                    final String responseString = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            selletixHttpUploadCallBack.onResponse(responseString);
                        }
                    });
                } catch (final IOException e) {
                    // A failure while reading the body is reported through onFailure just like a
                    // network failure.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            selletixHttpUploadCallBack.onFailure(url, e);
                        }
                    });
                }
            }
        });


    }

}
