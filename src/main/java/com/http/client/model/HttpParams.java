package com.http.client.model;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.MediaType;

/**
 * Request parameters as UrlUtils reads them: plain values per key, and files per key.
 */
public class HttpParams {
    public LinkedHashMap<String, List<String>> urlParamsMap = new LinkedHashMap<>();
    public LinkedHashMap<String, List<FileWrapper>> fileParamsMap = new LinkedHashMap<>();

    public static class FileWrapper {
        public File file;
        public String fileName;
        public MediaType contentType;
    }
}
