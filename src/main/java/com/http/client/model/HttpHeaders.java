package com.http.client.model;

import java.util.LinkedHashMap;

/**
 * Request headers as UrlUtils reads them.
 */
public class HttpHeaders {
    public LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();
}
