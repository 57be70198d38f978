/*
 * Stand-in for the HTTP parameters class of the update checker's HTTP library, under the shrunk
 * name com.b.a.h.b_2 the app uses (written from this app's callers: VersionCheckApi).
 * a(key, value) = put; the parameters keep their order.
 */
package com.b.a.h;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class b_2 implements Serializable {

    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    /** put */
    public void a(String key, String value) {
        params.put(key, value);
    }

    /** For the update service, which sends them. */
    public LinkedHashMap<String, String> getParams() {
        return params;
    }
}
