package com.elnerel.blogapp.api;

import okhttp3.Response;

import android.support.v4.util.ArrayMap;

import com.a.a.b_2;
import com.a.a.e;
import com.elnerel.blogapp.http.ApiClient;

public class AppListApi {

    public static ArrayMap<String, Object> getAppList(ArrayMap<String, String> params) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        try {
            Response response = ApiClient.get().url("https://sr.service.example/api/app").params(params)
                    .build().execute();

            if (response.isSuccessful()) {
                e item = e.b(response.body().string());

                e meta = item.c("meta");
                if (meta.g("code") == 200) {
                    if(item.get("data")!=null){
                        e data = item.c("data");
                        b_2 items = data.d("items");
                        map.put("addList", items);
                        map.put("code", 200);

                        e about  = data.c("about");
                        map.put("about", about);

                    }else{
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
}
