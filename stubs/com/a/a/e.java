/*
 * Stand-in for the shrunk fastjson JSONObject the app names com.a.a.e (written from this app's
 * callers): a subclass of com.alibaba.fastjson.JSONObject with the short member names the code
 * calls. Nested objects and arrays are handed back as e / b_2 over the same data, and are put back
 * in place, so an edit made through them shows in this object. fastjson's JSONException is
 * rethrown as d_2.
 */
package com.a.a;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class e extends JSONObject {

    public e() {
        super();
    }

    e(Map<String, Object> map) {
        super(map);
    }

    /** parseObject; null for null. */
    public static e b(String text) {
        try {
            JSONObject object = JSON.parseObject(text);
            return object == null ? null : new e(object.getInnerMap());
        } catch (JSONException ex) {
            throw d_2.of(ex);
        }
    }

    /** getJSONObject */
    public e c(String key) {
        Object value = get(key);
        e result = of(value, () -> getJSONObject(key));
        if (value instanceof Map) {
            put(key, result);
        }
        return result;
    }

    /** value as an e over the same data (null for null); fastjson converts what is not a map. */
    static e of(Object value, Supplier<JSONObject> fastjson) {
        if (value instanceof e) {
            return (e) value;
        }
        JSONObject object;
        try {
            object = fastjson.get();
        } catch (JSONException ex) {
            throw d_2.of(ex);
        }
        return object == null ? null : new e(object.getInnerMap());
    }

    /** getJSONArray */
    public b_2 d(String key) {
        Object value = get(key);
        if (value instanceof b_2) {
            return (b_2) value;
        }
        JSONArray array;
        try {
            array = getJSONArray(key);
        } catch (JSONException ex) {
            throw d_2.of(ex);
        }
        if (array == null) {
            return null;
        }
        b_2 result = new b_2(array);
        if (value instanceof List) {
            put(key, result);
        }
        return result;
    }

    /** getInteger */
    public Integer f(String key) {
        try {
            return getInteger(key);
        } catch (JSONException ex) {
            throw d_2.of(ex);
        }
    }

    /** getIntValue */
    public int g(String key) {
        try {
            return getIntValue(key);
        } catch (JSONException ex) {
            throw d_2.of(ex);
        }
    }

    /** getLong */
    public Long h(String key) {
        try {
            return getLong(key);
        } catch (JSONException ex) {
            throw d_2.of(ex);
        }
    }

    /** getString */
    public String i(String key) {
        return getString(key);
    }

    /** put */
    public Object a(String key, Object value) {
        return put(key, value);
    }
}
