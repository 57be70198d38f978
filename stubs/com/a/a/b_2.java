/*
 * Stand-in for the shrunk fastjson JSONArray the app names com.a.a.b_2 (written from this app's
 * callers): a subclass of com.alibaba.fastjson.JSONArray. a(int) hands back the element as an e
 * over the same data and puts it back in place, so an edit made through it shows in this array.
 */
package com.a.a;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

public class b_2 extends JSONArray {

    public b_2() {
        super();
    }

    b_2(List<Object> list) {
        super(list);
    }

    /** getJSONObject(int) */
    public e a(int index) {
        Object value = get(index);
        e result = e.of(value, () -> getJSONObject(index));
        if (value instanceof Map) {
            set(index, result);
        }
        return result;
    }
}
