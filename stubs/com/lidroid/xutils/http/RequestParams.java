// Stand-in for xUtils 2's com.lidroid.xutils.http.RequestParams: the form fields HttpUtils sends
// in a POST body.
package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private final List<String[]> bodyParams = new ArrayList<String[]>();

    public RequestParams() {
    }

    /**
     * Fields are kept in order; the same name added twice is sent twice.
     */
    public void addBodyParameter(String name, String value) {
        bodyParams.add(new String[]{name, value});
    }

    /**
     * Each entry is {name, value}.
     */
    public List<String[]> getBodyParams() {
        return bodyParams;
    }
}
