/*
 * Wraps the account calls: login, checkToken and logout share one host, and perfectUser uses the
 * main API host. login and perfectUser return raw ArrayMaps with a "code" entry. checkToken reads
 * the token saved through PrefsUtil under AccountHelper.tokenKey and returns a boolean, while
 * logout returns a bare int status. Every method catches only IOException, so runtime failures
 * such as a reply without meta propagate to the caller instead of becoming 1002.
 */
package com.elnerel.blogapp.api;

import okhttp3.Response;

import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;
import com.elnerel.blogapp.http.ApiClient;
import com.elnerel.blogapp.util.AccountHelper;
import com.elnerel.blogapp.util.PrefsUtil;

import java.io.IOException;

public class UserApi {

    /**
     * 登录
     */
    public static ArrayMap login(ArrayMap<String, String> params) {
        ArrayMap map = new ArrayMap<>();
        try {
            Response response = ApiClient.post().url("https://bot.service.example:8080/login/login").params(params)
                    .build().execute();
            if (response.isSuccessful()) {
                JSONObject item = JSONObject.parseObject(response.body().string());
                // A body that parses to null is reported as 1001, separate from the HTTP and
                // exception codes.
                if (item != null) {
                    JSONObject meta = item.getJSONObject("meta");
                    if (meta.getIntValue("code") == 200) {
                        if (item.get("data") != null && !"".equals(String.valueOf(item.get("data")))) {
                            JSONObject data = item.getJSONObject("data");
                            // The whole data object is handed back under "jsonObject" for the
                            // caller to unpack.
                            map.put("jsonObject", data);
                            map.put("code", 200);
                        } else {
                            map.put("code", 1004);
                        }
                    } else {
                        map.put("code", meta.getIntValue("code"));
                        map.put("message",
                                meta.getString("message"));
                    }
                } else {
                    map.put("code", 1001);
                }
            } else {
                map.put("code", 1003);
                response.close();
            }
        } catch (IOException e) {
            map.put("code", 1002);
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 完善用户信息
     */
    public static ArrayMap perfectUser(ArrayMap<String, String> params) {
        ArrayMap map = new ArrayMap<>();
        try {
            Response response = ApiClient.post().url("https://sr.service.example/api/user/perfect").params(params)
                    .build().execute();

            if (response.isSuccessful()) {
                JSONObject item = JSONObject.parseObject(response.body().string());
                if (item != null) {
                    JSONObject meta = item.getJSONObject("meta");
                    // A meta code of 403 is handled exactly like 200: both become code 200, and
                    // platform_count is read from data as "count".
                    if (meta.getIntValue("code") == 200 || meta.getIntValue("code") == 403) {
                        map.put("code", 200);
                        JSONObject data = item.getJSONObject("data");
                        map.put("count", data.getIntValue("platform_count"));
                    } else {
                        map.put("code", meta.getIntValue("code"));
                        map.put("message",
                                meta.getString("message"));
                    }
                } else {
                    map.put("code", 1001);
                }
            } else {
                // A non-2xx HTTP status is reported as 1001 here, the same code as a null parse.
                map.put("code", 1001);
                response.close();
            }
        } catch (IOException e) {
            map.put("code", 1002);
            e.printStackTrace();
        }
        return map;
    }

    public static boolean checkToken() {
        boolean bool = false;

        String token = PrefsUtil.getString(AccountHelper.tokenKey, "");
        // An empty stored token returns false without any request.
        if(!"".equals(token)) {
            try {
                // The token is sent through addParams as the only parameter, rather than from a
                // caller-supplied map.
                Response response = ApiClient.post().url("https://bot.service.example:8080/login/isToken").addParams("token", token)
                        .build().execute();
                if (response.isSuccessful()) {
                    JSONObject item = JSONObject.parseObject(response.body().string());

                    if (item != null) {
                        JSONObject meta = item.getJSONObject("meta");
                        if (meta.getIntValue("code") == 200) {
                            // Only an HTTP success with meta code 200 sets true; every other
                            // outcome, including an IOException, leaves false.
                            bool = true;
                        }
                    }
                } else {
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bool;
    }

    public static int logout(String token) {
        // Starts at 1003, so HTTP failures, null parses and non-200 meta codes all return it
        // unchanged; the server's own code and message are not passed through.
        int statusCode = 1003;
        try {
            Response response = ApiClient.get().url("https://bot.service.example:8080/login/logout").addParams("token", token)
                    .build().execute();
            if (response.isSuccessful()) {
                JSONObject item = JSONObject.parseObject(response.body().string());
                if (item != null) {
                    JSONObject meta = item.getJSONObject("meta");

                    if (meta.getIntValue("code") == 200) {
                        statusCode = 200;
                    }
                }
            } else {
                response.close();
            }
        } catch (IOException e) {
            // Only an IOException turns the result into 1002.
            statusCode = 1002;
            e.printStackTrace();
        }
        return statusCode;
    }
}
