/*
 * Registers a platform for a device with a POST whose path ends in the "deviceid" entry of params,
 * and reports only a status code: 200, the server's meta code with its message, 1003 for a non-2xx
 * HTTP status, or 1002 on any exception.
 */
package com.elnerel.blogapp.api;

import okhttp3.Response;

import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.http.ApiClient;

public class PlatformAddApi {

    public static ArrayMap<String, Object> addPlatform(ArrayMap<String, String> params) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        try {
            // For deviceid "abc" the path ends /platform/add/abc; the full params map, deviceid
            // included, is still passed to params().
            String url = String.format("https://sr.service.example/api/platform/add/%1$s", params.get("deviceid"));

            Response response = ApiClient.post().url(url).params(params)
                    .build().execute();

            if (response.isSuccessful()) {
                JSONObject item = JSONObject.parseObject(response.body().string());

                JSONObject meta = item.getJSONObject("meta");
                if (meta.getIntValue("code") == 200) {
                    map.put("code", 200);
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
}
