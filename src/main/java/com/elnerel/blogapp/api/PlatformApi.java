/*
 * Two GET calls read platform data and store it under the same "appList" key, so callers can
 * handle both alike. They differ in where the array sits: getPlatformCategories takes the
 * top-level data value itself as the array, while getPlatformList takes data.items. Both report
 * 200, the server's meta code with its message, 1004 for absent data, 1003 for a non-2xx HTTP
 * status, and 1002 for any exception.
 */
package com.elnerel.blogapp.api;

import okhttp3.Response;

import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.http.ApiClient;

public class PlatformApi {

    public static ArrayMap<String, Object> getPlatformCategories(ArrayMap<String, String> params) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        try {
            Response response = ApiClient.get().url("https://sr.service.example/api/platform/category").params(params)
                    .build().execute();
            if (response.isSuccessful()) {
                JSONObject item = JSONObject.parseObject(response.body().string());
                JSONObject meta = item.getJSONObject("meta");
                if (meta.getIntValue("code") == 200) {
                    if (item.get("data") != null) {
                        // The array is taken straight from data, not from data.items as in
                        // getPlatformList.
                        map.put("appList", item.getJSONArray("data"));
                        map.put("code", 200);
                    } else {
                        map.put("code", 1004);
                    }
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

    public static ArrayMap<String, Object> getPlatformList(ArrayMap<String, String> params) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        try {
            Response response = ApiClient.get().url("https://sr.service.example/api/platform").params(params)
                    .build().execute();
            if (response.isSuccessful()) {
                JSONObject item = JSONObject.parseObject(response.body().string());
                JSONObject meta = item.getJSONObject("meta");
                // Only a meta code of exactly 200 continues; any other code is copied out together
                // with its message.
                if (meta.getIntValue("code") == 200) {
                    if (item.get("data") != null) {
                        JSONObject data = item.getJSONObject("data");
                        // Items are nested one level deeper here: data must be an object that
                        // holds an items array.
                        map.put("appList", data.getJSONArray("items"));
                        map.put("code", 200);
                    } else {
                        map.put("code", 1004);
                    }
                } else {
                    map.put("code", meta.getIntValue("code"));
                    map.put("message", meta.getString("message"));
                }
            } else {
                map.put("code", 1003);
                // Closing on the failure path releases the unread body; the success path consumes
                // it through string().
                response.close();
            }
        } catch (Exception e) {
            map.put("code", 1002);
            e.printStackTrace();
        }
        return map;
    }
}
