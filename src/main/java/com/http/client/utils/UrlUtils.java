package com.http.client.utils;

import a.aa;
import a.ab;
import a.p;
import a.r;
import a.v;
import a.z;

import android.text.TextUtils;

import com.http.client.model.HttpHeaders;
import com.http.client.model.HttpParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Helpers that turn HttpHeaders and HttpParams into request pieces and pick a name for downloaded
 * files.
 */
public class UrlUtils {

    /**
     * 将请求参数拼接到url后
     */
    public static String buildUrl(String url, Map<String, List<String>> params) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(url);
            // A URL that already has '?' or '&' after its first character gets the new parameters
            // appended with '&'.
            if (url.indexOf('&') > 0 || url.indexOf('?') > 0)
                stringBuilder.append("&");
            else
                stringBuilder.append("?");

            // Each value of a key becomes its own pair. Only values are URL-encoded; keys go in as
            // they are.
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                List<String> values = entry.getValue();
                for (String value : values) {
                    String encodeValue = URLEncoder.encode(value, "UTF-8");
                    stringBuilder.append(entry.getKey()).append("=").append(encodeValue).append("&");
                }
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            return stringBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            LogUtils.printError(e);
        }
        // Reached only when UTF-8 encoding is rejected, and then the URL comes back without
        // parameters.
        return url;
    }

    /**
     * 利用HttpHeaders所缓存的数据构造带Header的请求Builder
     */
    public static z.a_2 buildHeaders(HttpHeaders headers) {
        z.a_2 requestBuilder = new z.a_2();
        if (!headers.headersMap.isEmpty()) {
            r.a_2 headersBuilder = new r.a_2();
            // An entry that throws ends the loop. Entries added before it are still applied below,
            // and later ones are skipped.
            try {
                for (Map.Entry<String, String> entry : headers.headersMap.entrySet()) {
                    headersBuilder.a(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                LogUtils.printError(e);
            }
            requestBuilder.a(headersBuilder.a());
        }
        return requestBuilder;
    }

    /**
     * 利用HttpParams所缓存的数据构建RequestBody
     */
    public static aa buildRequestBody(HttpParams params, boolean isMultipart) {
        aa requestBody ;
        // Any file forces the second branch, even when isMultipart is false.
        if (params.fileParamsMap.isEmpty() && !isMultipart) {
            p.a_2 bodyBuilder = new p.a_2();
            for (String key : params.urlParamsMap.keySet()) {
                List<String> values = params.urlParamsMap.get(key);
                for (String value : values) {
                    bodyBuilder.a(key, value);
                }
            }
            requestBody = bodyBuilder.a();
        } else {
            v.a_2 bodyBuilder = new v.a_2().a(v.e);
            // Plain parameters go first, then one part per file. Several files under one key each
            // get their own part with that key.
            if (!params.urlParamsMap.isEmpty()) {
                for (Map.Entry<String, List<String>> entry : params.urlParamsMap.entrySet()) {
                    List<String> values = entry.getValue();
                    for (String value : values) {
                        bodyBuilder.a(entry.getKey(), value);
                    }
                }
            }
            for (Map.Entry<String, List<HttpParams.FileWrapper>> entry : params.fileParamsMap.entrySet()) {
                List<HttpParams.FileWrapper> fileWrappers = entry.getValue();
                for (HttpParams.FileWrapper fileWrapper : fileWrappers) {
                    aa fileBody = aa.a(fileWrapper.contentType, fileWrapper.file);
                    bodyBuilder.a(entry.getKey(), fileWrapper.fileName, fileBody);
                }
            }
            requestBody = bodyBuilder.a();
        }
        return requestBody;
    }

    //获取下载的文件名
    public static String getFileName(ab response, String url) {
        // The name comes from the Content-Disposition header first, then from the URL path, and
        // falls back to "nofilename".
        String name = lastPathSegment(getFileNameFromHeader(response));
        if (TextUtils.isEmpty(name)) {
            name = lastPathSegment(getFileNameFromUrl(url));
        }
        if (TextUtils.isEmpty(name)) {
            name = "nofilename";
        }
        return name;
    }

    private static String getFileNameFromHeader(ab response) {
        String contentDisposition = response.a("Content-Disposition");
        if (contentDisposition != null) {
            // Everything after "filename=" up to the end is taken and its quotes are removed. For
            // example, attachment; filename="a.txt" gives a.txt.
            int start = contentDisposition.indexOf("filename=");
            if (start != -1)
                return contentDisposition.substring(start + "filename=".length(), contentDisposition.length()).replaceAll("\"", "");
        }
        return null;
    }

    private static String lastPathSegment(String name) {
        if (name == null) return null;
        // Cuts at the last '/' or '\', so the result holds no separator, and "." or ".." is
        // refused. For example, "../x/y.apk" gives "y.apk".
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (".".equals(base.trim()) || "..".equals(base.trim())) return null;
        return base;
    }

    private static String getFileNameFromUrl(String url) {
        int separatorIndex = url.lastIndexOf('?');
        return separatorIndex > 1 ? url.substring(url.lastIndexOf('/') + 1, separatorIndex) : url.substring(url.lastIndexOf('/') + 1);
    }
}
