/*
 * Replacement for CheckVersionLib's update service base class (written from this app's callers:
 * SettingsFragment starts service.VersionService, which extends this, with the extra
 * "VERSION_PARAMS_KEY"). It sends the request off the main thread with okhttp3 (GET: parameters
 * in the query; POST: a form body), hands the body to onResponses on the main thread, and
 * showVersionDialog opens VersionDialogActivity. With the system property blogapp.server set
 * (e.g. http://127.0.0.1:PORT), its scheme, host and port replace the URL's.
 */
package com.allenliu.versionchecklib.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.allenliu.versionchecklib.c;
import com.allenliu.versionchecklib.d;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class AVersionService extends Service {

    private static final String VERSION_PARAMS_KEY = "VERSION_PARAMS_KEY";

    private static final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract void onResponses(AVersionService service, String response);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final d params = intent == null ? null : (d) intent.getSerializableExtra(VERSION_PARAMS_KEY);
        if (params == null || params.getRequestUrl() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                request(params);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void request(d params) {
        try {
            HttpUrl url = HttpUrl.parse(params.getRequestUrl());
            // CheckVersionLib has no such setting. Here the property's scheme, host and port
            // replace those of the request URL, while its path and query stay.
            String server = System.getProperty("blogapp.server");
            if (server != null && !server.isEmpty()) {
                HttpUrl base = HttpUrl.parse(server);
                url = url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
            }
            Map<String, String> values = params.getRequestParams() == null
                    ? null : params.getRequestParams().getParams();
            Request.Builder builder = new Request.Builder();
            if (params.getRequestMethod() == c.POST) {
                FormBody.Builder form = new FormBody.Builder();
                if (values != null) {
                    for (Map.Entry<String, String> entry : values.entrySet()) {
                        form.add(entry.getKey(), entry.getValue());
                    }
                }
                builder.url(url).post(form.build());
            } else {
                HttpUrl.Builder query = url.newBuilder();
                if (values != null) {
                    for (Map.Entry<String, String> entry : values.entrySet()) {
                        query.addQueryParameter(entry.getKey(), entry.getValue());
                    }
                }
                builder.url(query.build()).get();
            }
            Response response = client.newCall(builder.build()).execute();
            try {
                if (!response.isSuccessful()) {
                    throw new java.io.IOException("HTTP " + response.code());
                }
                final String body = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponses(AVersionService.this, body);
                    }
                });
            } finally {
                response.close();
            }
        } catch (Exception ex) {
            Log.w("AVersionService", "version request failed", ex);
            stopSelf();
        }
    }

    /** Opens VersionDialogActivity with the link, title and message, then stops this service. */
    public void showVersionDialog(String downloadUrl, String title, String updateMsg) {
        // This dialog only hands the download link to another app through ACTION_VIEW, whereas
        // CheckVersionLib's own dialog downloads the APK itself.
        Intent intent = new Intent(this, VersionDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(VersionDialogActivity.DOWNLOAD_URL, downloadUrl);
        intent.putExtra(VersionDialogActivity.TITLE, title);
        intent.putExtra(VersionDialogActivity.UPDATE_MSG, updateMsg);
        startActivity(intent);
        stopSelf();
    }
}
