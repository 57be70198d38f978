package com.elnerel.blogapp.network.core;

import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.json.JsonRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * The queue of JsonRequests: add() runs a request on RippleApplication.fixedThreadPool and its
 * callback answers on the main thread; cancelWaiting() drops the requests still waiting.
 */
public class HttpApi {
    public enum HttpMethod {
        GET
    }

    public interface ResponseCallback<T> {
        void onStart();

        void onResponse(int status, T data, String error);
    }

    private final List<Future<?>> waiting = new ArrayList<>();

    public synchronized void add(JsonRequest request) {
        request.start();
        waiting.add(RippleApplication.fixedThreadPool.submit(request));
    }

    public synchronized void cancelWaiting() {
        for (Future<?> future : waiting) {
            future.cancel(false);
        }
        waiting.clear();
    }
}
