/*
 * Turns cached request data into OkHttp pieces: buildUrl appends query parameters to a URL,
 * buildHeaders starts a Request.Builder from the headers in HttpHeaders, and buildRequestBody
 * makes a form or multipart body from HttpParams. getFileName picks a download's name from the
 * Content-Disposition header, then from the URL, then a fixed fallback, cutting each candidate
 * down to its last path segment. The methods keep no state. On an encoding or header error they
 * log through LogUtils; buildUrl then returns the original url, and buildHeaders keeps the headers
 * it had added before the error.
 */
package com.http.client.utils;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.text.TextUtils;

import com.http.client.model.HttpHeaders;
import com.http.client.model.HttpParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class UrlUtils {

    /**
     * 将请求参数拼接到url后
     */
    public static String buildUrl(String url, Map<String, List<String>> params) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(url);
            if (url.indexOf('&') > 0 || url.indexOf('?') > 0)
                stringBuilder.append("&");
            else
                stringBuilder.append("?");

            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                List<String> values = entry.getValue();
                for (String value : values) {
                    // Only values are URL-encoded, and keys are appended as given; a list with
                    // several values repeats the key, as in b=1&b=2.
                    String encodeValue = URLEncoder.encode(value, "UTF-8");
                    stringBuilder.append(entry.getKey()).append("=").append(encodeValue).append("&");
                }
            }
            // Drops the '&' after the last pair; with no parameters it drops the separator just
            // added, so the result equals url.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            return stringBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            LogUtils.printError(e);
        }
        // Reached only when UTF-8 encoding fails, and returns url unchanged.
        return url;
    }

    /**
     * 利用HttpHeaders所缓存的数据构造带Header的请求Builder
     */
    public static Request.Builder buildHeaders(HttpHeaders headers) {
        Request.Builder requestBuilder = new Request.Builder();
        // With an empty map the builder is returned without setting headers.
        if (!headers.headersMap.isEmpty()) {
            Headers.Builder headersBuilder = new Headers.Builder();
            try {
                for (Map.Entry<String, String> entry : headers.headersMap.entrySet()) {
                    headersBuilder.add(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                LogUtils.printError(e);
            }
            // An exception from add stops the loop, but the headers added before it are still set.
            requestBuilder.headers(headersBuilder.build());
        }
        return requestBuilder;
    }

    /**
     * 利用HttpParams所缓存的数据构建RequestBody
     */
    public static RequestBody buildRequestBody(HttpParams params, boolean isMultipart) {
        RequestBody requestBody ;
        // A form body is used only when there are no files and isMultipart is false. Otherwise a
        // multipart form carries every text value first and then one part per file, named by its
        // key, with its file name and content type.
        if (params.fileParamsMap.isEmpty() && !isMultipart) {
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            for (String key : params.urlParamsMap.keySet()) {
                List<String> values = params.urlParamsMap.get(key);
                for (String value : values) {
                    bodyBuilder.add(key, value);
                }
            }
            requestBody = bodyBuilder.build();
        } else {
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (!params.urlParamsMap.isEmpty()) {
                for (Map.Entry<String, List<String>> entry : params.urlParamsMap.entrySet()) {
                    List<String> values = entry.getValue();
                    for (String value : values) {
                        bodyBuilder.addFormDataPart(entry.getKey(), value);
                    }
                }
            }
            for (Map.Entry<String, List<HttpParams.FileWrapper>> entry : params.fileParamsMap.entrySet()) {
                List<HttpParams.FileWrapper> fileWrappers = entry.getValue();
                for (HttpParams.FileWrapper fileWrapper : fileWrappers) {
                    RequestBody fileBody = RequestBody.create(fileWrapper.contentType, fileWrapper.file);
                    bodyBuilder.addFormDataPart(entry.getKey(), fileWrapper.fileName, fileBody);
                }
            }
            requestBody = bodyBuilder.build();
        }
        return requestBody;
    }

    //获取下载的文件名
    public static String getFileName(Response response, String url) {
        // The header name is tried first and the URL name second, and "nofilename" is used when
        // both are empty.
        String name = lastPathSegment(getFileNameFromHeader(response));
        if (TextUtils.isEmpty(name)) {
            name = lastPathSegment(getFileNameFromUrl(url));
        }
        if (TextUtils.isEmpty(name)) {
            name = "nofilename";
        }
        return name;
    }

    private static String getFileNameFromHeader(Response response) {
        String contentDisposition = response.header("Content-Disposition");
        if (contentDisposition != null) {
            // Takes the rest of the header after "filename=" with all double quotes removed; for
            // example, attachment; filename="a/b.apk" gives a/b.apk, which getFileName cuts to
            // b.apk.
            int start = contentDisposition.indexOf("filename=");
            if (start != -1)
                return contentDisposition.substring(start + "filename=".length(), contentDisposition.length()).replaceAll("\"", "");
        }
        return null;
    }

    private static String lastPathSegment(String name) {
        if (name == null) return null;
        // Cuts at the last '/' or '\', so "x\y.txt" becomes "y.txt"; a result of "." or ".."
        // returns null so that the caller falls back.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (".".equals(base.trim()) || "..".equals(base.trim())) return null;
        return base;
    }

    private static String getFileNameFromUrl(String url) {
        // The query starts at the first '?', and the name is the path's last segment before it.
        int separatorIndex = url.indexOf('?');
        return separatorIndex > 1 ? url.substring(url.lastIndexOf('/', separatorIndex) + 1, separatorIndex) : url.substring(url.lastIndexOf('/') + 1);
    }
}
