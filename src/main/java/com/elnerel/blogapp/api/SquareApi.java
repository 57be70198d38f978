/*
 * Four calls for the square feed and user timelines share one shape: send the request, parse the
 * JSON, check meta.code, and return a map with an Integer "code". getSquare and getUserTimeline
 * are GETs that put data.items under "addList". squareClick and postSquare report only a status,
 * but they keep the server's message even on success. postSquare also differs in transport, moving
 * every param except deviceid into a form body sent through ApiClient.bodyRequest(). The local
 * codes are 1004 for absent or empty data, 1003 for a non-2xx HTTP status and 1002 for any
 * exception.
 */
package com.elnerel.blogapp.api;

import okhttp3.Response;
import okhttp3.FormBody;

import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.http.ApiClient;
import com.elnerel.blogapp.util.AppLog;

public class SquareApi {

    public static ArrayMap<String, Object> getSquare(ArrayMap<String, String> params) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        try {
            Response response = ApiClient.get().url("https://sr.service.example/api/square").params(params)
                    .build().execute();
            if (response.isSuccessful()) {
                JSONObject item = JSONObject.parseObject(response.body().string());

                JSONObject meta = item.getJSONObject("meta");

                if (meta.getIntValue("code") == 200) {
                    // Data that is missing and data that serialises to the empty string both count
                    // as absent, so a reply with "data": "" gives 1004 instead of reaching
                    // getJSONObject.
                    if (item.get("data") != null && !"".equals(String.valueOf(item.get("data")))) {
                        JSONObject data = item.getJSONObject("data");
                        // The array is passed on as is; if data has no items key, null is stored
                        // under "addList" while the code is still 200.
                        JSONArray items = data.getJSONArray("items");
                        map.put("addList", items);
                        map.put("code", 200);
                    } else {
                        map.put("code", 1004);
                    }
                } else {
                    map.put("code", meta.getIntValue("code"));
                    map.put("message",
                            meta.getString("message"));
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
            // The user id fills the path, so uid "7" gives a path ending /user/7/timeline; without
            // a uid the text "null" is used.
            String url = String.format("https://sr.service.example/api/user/%1$s/timeline", params.get("uid"));
            Response response = ApiClient.get().url(url).params(params)
                    .build().execute();
            if (response.isSuccessful()) {
                JSONObject item = JSONObject.parseObject(response.body().string());

                JSONObject meta = item.getJSONObject("meta");

                if (meta.getIntValue("code") == 200) {
                    if (item.get("data") != null && !"".equals(String.valueOf(item.get("data")))) {
                        JSONObject data = item.getJSONObject("data");
                        JSONArray items = data.getJSONArray("items");
                        map.put("addList", items);
                        map.put("code", 200);
                    } else {
                        map.put("code", 1004);
                    }
                } else {
                    map.put("code", meta.getIntValue("code"));
                    map.put("message",
                            meta.getString("message"));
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

    /**
     * Both branches copy meta.message, so a success still carries the server's text.
     */
    public static ArrayMap<String, Object> squareClick(ArrayMap<String, String> params) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        try {
            Response response = ApiClient.post().url("https://sr.service.example/api/square/squareclick").params(params)
                    .build().execute();
            if (response.isSuccessful()) {
                JSONObject item = JSONObject.parseObject(response.body().string());

                JSONObject meta = item.getJSONObject("meta");

                if (meta.getIntValue("code") == 200) {
                    map.put("code", 200);
                    map.put("message", meta.getString("message"));
                } else {
                    map.put("code", meta.getIntValue("code"));
                    map.put("message", meta.getString("message"));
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
            // Unlike the GET helpers, nothing is passed through params(); deviceid reaches the
            // server only through this path segment.
            String url = String.format("https://sr.service.example/api/square/%1$s", params.get("deviceid"));

            FormBody.Builder builder = new FormBody.Builder();

            // the device id goes into the URL, all other parameters into the form body
            if (params != null) {
                for (String parmerKey : params.keySet()) {
                    if(!"deviceid".equals(parmerKey)) {
                        // Each forwarded pair is also written out through AppLog.logError before
                        // it is added.
                        AppLog.logError(parmerKey, params.get(parmerKey));
                        builder.add(parmerKey, params.get(parmerKey));
                    }
                }
            }
            // The request is built from the form body and the URL alone, so any param not copied
            // into the builder is not sent.
            Response response = ApiClient.bodyRequest()
                    .requestBody(builder.build()).url(url)
                    .build().execute();
            if (response.isSuccessful()) {
                JSONObject item = JSONObject.parseObject(response.body().string());
                JSONObject meta = item.getJSONObject("meta");

                // A 200 and any other meta code are stored the same way and differ only in the
                // code value.
                if (meta.getIntValue("code") == 200) {
                    map.put("code", 200);
                    map.put("message", meta.getString("message"));
                } else {
                    map.put("code", meta.getIntValue("code"));
                    map.put("message", meta.getString("message"));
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
