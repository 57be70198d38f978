/*
 * Loads one article by the "aid" entry of params and returns its "detail" object and "items" array
 * in a result map. It also stores the whole data object in the shared RippleApplication.dataCache
 * under "article" plus that id. Status codes are 200, the server's meta code with message, 1004,
 * 1003 or 1002.
 */
package com.elnerel.blogapp.api;

import okhttp3.Response;

import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.http.ApiClient;

public class ArticleDetailApi {
    public static ArrayMap<String, Object> getArticleDetail(ArrayMap<String, String> params) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        try {
            // The id is formatted into the path, so aid "42" gives a path ending /p/42, and a
            // missing aid becomes the text "null"; the whole map, aid included, is still handed to
            // params().
            String url = String.format("https://sr.service.example/api/p/%1$s", params.get("aid"));

            Response response = ApiClient.get().url(url).params(params)
                    .build().execute();
            if (response.isSuccessful()) {
                JSONObject item = JSONObject.parseObject(response.body().string());
                JSONObject meta = item.getJSONObject("meta");

                if (meta.getIntValue("code") == 200) {
                    if (item.get("data") != null) {
                        JSONObject data = item.getJSONObject("data");
                        map.put("code", 200);
                        map.put("detail", data.getJSONObject("detail"));
                        map.put("list", data.getJSONArray("items"));

                        // Caching happens only after a 200 with data, so a failed call leaves any
                        // earlier copy under the same key untouched.
                        RippleApplication.dataCache.putJson("article"+params.get("aid"), data);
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
}
