/*
 * Runs one blocking request on a pool thread and reports back on the main thread. start() calls
 * onStart on the caller's thread. run() executes the call on ApiClient's shared client, parses the
 * body and posts onResponse with the status, the data and the error.
 */
package com.elnerel.blogapp.json;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.http.ApiClient;
import com.elnerel.blogapp.network.core.HttpApi;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A GET of a JSON body through ApiClient's client, parsed to a JSONObject and handed to the callback on the
 * main thread with the HTTP status.
 */
public class JsonRequest implements Runnable {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final HttpApi.HttpMethod method;
    private final String url;
    private final HttpApi.ResponseCallback<JSONObject> callback;

    public JsonRequest(HttpApi.HttpMethod method, String url, HttpApi.ResponseCallback<JSONObject> callback) {
        this.method = method;
        this.url = url;
        this.callback = callback;
    }

    public void start() {
        callback.onStart();
    }

    @Override
    public void run() {
        int status;
        JSONObject data = null;
        String error = null;
        try {
            // method() is given no body, which OkHttp accepts for GET, the only HttpMethod.
            Response response = ApiClient.client().newCall(new Request.Builder().url(url).method(method.name(), null).build()).execute();
            status = response.code();
            // A non-2xx reply still parses its body and keeps its code. Network errors, an
            // unreadable body, or text fastjson rejects go to the catch with status 0.
            data = JSONObject.parseObject(response.body().string());
        } catch (Exception ex) {
            status = 0;
            error = ex.toString();
        }
        final int finalStatus = status;
        final JSONObject finalData = data;
        final String finalError = error;
        // The values are copied to finals for the lambda; the callback always runs on the main
        // looper, even after a failure.
        mainHandler.post(() -> callback.onResponse(finalStatus, finalData, finalError));
    }
}
