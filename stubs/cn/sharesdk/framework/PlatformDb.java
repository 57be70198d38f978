/*
 * Stand-in for ShareSDK's PlatformDb (written from this app's callers: HomeFragment reads the
 * signed-in user from it). It holds the user id, name and icon, plus other values by key (e.g.
 * WeChat's "unionid").
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {

    private final HashMap<String, String> values = new HashMap<>();

    void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public String getUserId() {
        return values.get("userID");
    }

    public String getUserName() {
        return values.get("nickname");
    }

    public String getUserIcon() {
        return values.get("icon");
    }
}
