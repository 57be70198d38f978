package com.elnerel.blogapp.api;

import okhttp3.Response;
import okhttp3.FormBody;

import android.support.v4.util.ArrayMap;

import com.a.a.b_2;
import com.a.a.e;
import com.elnerel.blogapp.http.ApiClient;
import com.elnerel.blogapp.util.AppLog;

public class SquareApi {

    public static ArrayMap<String, Object> getSquare(ArrayMap<String, String> params) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        try {
            Response response = ApiClient.get().url("https://sr.service.example/api/square").params(params)
                    .build().execute();
            if (response.isSuccessful()) {
                e item = e.b(response.body().string());

                e meta = item.c("meta");

                if (meta.g("code") == 200) {
                    if (item.get("data") != null && !"".equals(String.valueOf(item.get("data")))) {
                        e data = item.c("data");
                        b_2 items = data.d("items");
                        map.put("addList", items);
                        map.put("code", 200);
                    } else {
                        map.put("code", 1004);
                    }
                } else {
                    map.put("code", meta.g("code"));
                    map.put("message",
                            meta.i("message"));
                }
            }else{
                map.put("code", 1003);
                response.close();
            }
        } catch (Exception e) {
            map.put("code", 1002);
            e.printStackTrace();
        }
        return map;
    }

    public static ArrayMap<String, Object> getUserTimeline(ArrayMap<String, String> params) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        try {
            String url = String.format("https://sr.service.example/api/user/%1$s/timeline", params.get("uid"));
            Response response = ApiClient.get().url(url).params(params)
                    .build().execute();
            if (response.isSuccessful()) {
                e item = e.b(response.body().string());

                e meta = item.c("meta");

                if (meta.g("code") == 200) {
                    if (item.get("data") != null && !"".equals(String.valueOf(item.get("data")))) {
                        e data = item.c("data");
                        b_2 items = data.d("items");
                        map.put("addList", items);
                        map.put("code", 200);
                    } else {
                        map.put("code", 1004);
                    }
                } else {
                    map.put("code", meta.g("code"));
                    map.put("message",
                            meta.i("message"));
                }
            }else{
                map.put("code", 1003);
                response.close();
            }
        } catch (Exception e) {
            map.put("code", 1002);
            e.printStackTrace();
        }
        return map;
    }

    public static ArrayMap<String, Object> squareClick(ArrayMap<String, String> params) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        try {
            Response response = ApiClient.post().url("https://sr.service.example/api/square/squareclick").params(params)
                    .build().execute();
            if (response.isSuccessful()) {
                e item = e.b(response.body().string());

                e meta = item.c("meta");

                if (meta.g("code") == 200) {
                    map.put("code", 200);
                    map.put("message", meta.i("message"));
                } else {
                    map.put("code", meta.g("code"));
                    map.put("message", meta.i("message"));
                }
            }else{
                map.put("code", 1003);
                response.close();
            }
        } catch (Exception e) {
            map.put("code", 1002);
            e.printStackTrace();
        }
        return map;
    }

    public static ArrayMap<String, Object> postSquare(ArrayMap<String, String> params) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        try {
            String url = String.format("https://sr.service.example/api/square/%1$s", params.get("deviceid"));

            FormBody.Builder builder = new FormBody.Builder();

            // the device id goes into the URL, all other parameters into the form body
            if (params != null) {
                for (String parmerKey : params.keySet()) {
                    if(!"deviceid".equals(parmerKey)) {
                        AppLog.logError(parmerKey, params.get(parmerKey));
                        builder.add(parmerKey, params.get(parmerKey));
                    }
                }
            }
            Response response = ApiClient.bodyRequest()
                    .requestBody(builder.build()).url(url)
                    .build().execute();
            if (response.isSuccessful()) {
                e item = e.b(response.body().string());
                e meta = item.c("meta");

                if (meta.g("code") == 200) {
                    map.put("code", 200);
                    map.put("message", meta.i("message"));
                } else {
                    map.put("code", meta.g("code"));
                    map.put("message", meta.i("message"));
                }
            } else {
                map.put("code", 1003);
                response.close();
            }

        } catch (Exception e) {
            map.put("code", 1002);
            e.printStackTrace();
        }
        return map;
    }
}
