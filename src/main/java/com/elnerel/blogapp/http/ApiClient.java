/*
 * Holds one lazily built OkHttpClient and a small builder that turns a method, a URL and string
 * params into a Call on it. Callers pick a method, chain url with params or requestBody, call
 * build, and then execute the Call themselves.
 */
package com.elnerel.blogapp.http;

import com.http.client.model.HttpParams;
import com.http.client.utils.UrlUtils;

import java.util.Collections;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Blocking HTTP calls of the api classes, run on RippleApplication.fixedThreadPool.
 * get() puts the params in the query, post() sends them as a form body, bodyRequest() sends the
 * given body. The system property "blogapp.server" (e.g. http://127.0.0.1:8080), when set, sends
 * every request of the app to that base with the same path and query.
 */
public class ApiClient {
    private static OkHttpClient client;

    /**
     * synchronized so that concurrent first calls from pool threads create only one client; every
     * later call returns that same instance.
     */
    public static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request request = chain.request();
                // Read on each request, so setting or clearing the property later takes effect
                // without rebuilding the client.
                String server = System.getProperty("blogapp.server");
                if (server != null) {
                    // A malformed property value makes HttpUrl.get throw, which fails that
                    // request.
                    HttpUrl base = HttpUrl.get(server);
                    // Only scheme, host and port are replaced; path, query, headers and body are
                    // kept.
                    request = request.newBuilder().url(request.url().newBuilder()
                            .scheme(base.scheme()).host(base.host()).port(base.port()).build()).build();
                }
                return chain.proceed(request);
            }).build();
        }
        return client;
    }

    public static Builder get() {
        return new Builder("GET");
    }

    public static Builder post() {
        return new Builder("POST");
    }

    /**
     * Builds the same POST as post(); the two differ only in whether the caller then sets a
     * requestBody.
     */
    public static Builder bodyRequest() {
        return new Builder("POST");
    }

    public static class Builder {
        private final String method;
        private final HttpParams params = new HttpParams();
        private String url;
        private RequestBody requestBody;

        Builder(String method) {
            this.method = method;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder params(Map<String, String> params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                addParams(entry.getKey(), entry.getValue());
            }
            return this;
        }

        public Builder addParams(String key, String value) {
            // Each key holds one value, so adding the same key again replaces its earlier value.
            params.urlParamsMap.put(key, Collections.singletonList(value));
            return this;
        }

        public Builder requestBody(RequestBody requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        public Call build() {
            Request.Builder builder = new Request.Builder();
            // For GET the params go into the query string, and any requestBody is ignored.
            if ("GET".equals(method)) {
                builder.url(UrlUtils.buildUrl(url, params.urlParamsMap));
            } else {
                // A set requestBody takes priority and the params are then dropped; otherwise the
                // params are sent as a form body built by UrlUtils.
                builder.url(url).method(method, requestBody != null ? requestBody : UrlUtils.buildRequestBody(params, false));
            }
            return client().newCall(builder.build());
        }
    }
}
