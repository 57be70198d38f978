/*
 * Stand-in for CheckVersionLib's request parameters (VersionParams), under the shrunk name
 * com.allenliu.versionchecklib.d the app uses (written from this app's callers: VersionCheckApi
 * builds it, SettingsFragment passes it as the intent extra "VERSION_PARAMS_KEY").
 * a(String) = url, a(c) = method, a(b_2) = parameters; the getters are for AVersionService.
 */
package com.allenliu.versionchecklib;

import com.b.a.h.b_2;

import java.io.Serializable;

public class d implements Serializable {

    private String requestUrl;
    private c requestMethod = c.GET;
    private b_2 requestParams;

    /** setRequestUrl */
    public d a(String url) {
        requestUrl = url;
        return this;
    }

    /** setRequestMethod */
    public d a(c method) {
        requestMethod = method;
        return this;
    }

    /** setRequestParams */
    public d a(b_2 params) {
        requestParams = params;
        return this;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public c getRequestMethod() {
        return requestMethod;
    }

    public b_2 getRequestParams() {
        return requestParams;
    }
}
