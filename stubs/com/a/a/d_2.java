/*
 * Stand-in for the shrunk fastjson JSONException the app names com.a.a.d_2 (written from this
 * app's callers, which catch it): e and b_2 rethrow fastjson's JSONException as this.
 */
package com.a.a;

import com.alibaba.fastjson.JSONException;

public class d_2 extends JSONException {

    d_2(String message, Throwable cause) {
        super(message, cause);
    }

    static d_2 of(JSONException ex) {
        return ex instanceof d_2 ? (d_2) ex : new d_2(ex.getMessage(), ex);
    }
}
