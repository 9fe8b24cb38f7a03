/*
 * Stores every added field three ways at once: in xUtils RequestParams for postAsync, in a map
 * read by postFile, and in an OkHttp form builder exposed through build().
 */
package com.selletix.comyouhttp;

import com.lidroid.xutils.http.RequestParams;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.HashMap;

public class SelletixHttpProgram {

    private FormEncodingBuilder builder;
    RequestParams params;
    /**
     * This map stays null until the first add, so getPrograms returns null for an empty program.
     */
    private HashMap<String, String> programs;

    public SelletixHttpProgram() {
        builder = new FormEncodingBuilder();
        params = new RequestParams();
    }

    public void add(String key, String value) {
        if (programs == null) {
            programs = new HashMap<>();
        }
        params.addBodyParameter(key, value);
        builder.add(key, value);
        programs.put(key, value);
    }

    public RequestBody build() {
        return builder.build();
    }

    public RequestParams getRequestParams() {
        return params;
    }

    public HashMap<String, String> getPrograms() {

        return programs;
    }
}
