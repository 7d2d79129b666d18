/*
 * Collects a URL, tag, headers, parameters and an optional file or raw content through chained
 * setters. build() then turns them into an OkHttp Request.Builder plus a RequestBody and hands
 * both to RequestCall. The method string given at construction decides the encoding. GET folds the
 * parameters into the query string and sends no body. Any other method gets a body, chosen as raw
 * content first, then multipart when a file is set, otherwise a URL-encoded form.
 */
package com.lanveria.customer.service.okhttp.request;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 一个请求的构造器:GET 的参数进查询串;POST 的参数为表单,有文件时为 multipart;
 * postString/put 直接发送给定的内容.
 */
public class RequestBuilder {

    private final String method;
    private String url;
    private Object tag;
    /**
     * Insertion-ordered, so query and form fields go out in the order they were added; a repeated
     * key replaces the earlier value but keeps its original position.
     */
    private Map<String, String> params = new LinkedHashMap<String, String>();
    private Map<String, String> headers;
    private String fileKey;
    private String fileName;
    private File file;
    private MediaType mediaType;
    private String content;

    public RequestBuilder(String method) {
        this.method = method;
    }

    public RequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public RequestBuilder params(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    public RequestBuilder addParams(String key, String val) {
        params.put(key, val);
        return this;
    }

    /**
     * Replaces any earlier header map rather than merging with it; build() adds each entry with
     * addHeader.
     */
    public RequestBuilder headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * Only one file is held; a second call replaces the first.
     */
    public RequestBuilder addFile(String name, String filename, File file) {
        this.fileKey = name;
        this.fileName = filename;
        this.file = file;
        return this;
    }

    public RequestBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public RequestBuilder content(String content) {
        this.content = content;
        return this;
    }

    /**
     * Same effect as content(String); whichever of the two is called last wins.
     */
    public RequestBuilder requestBody(String content) {
        this.content = content;
        return this;
    }

    public RequestCall build() {
        Request.Builder builder = new Request.Builder().tag(tag);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.addHeader(e.getKey(), e.getValue());
            }
        }
        RequestBody body = null;
        if ("GET".equals(method)) {
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                urlBuilder.addQueryParameter(e.getKey(), String.valueOf(e.getValue()));
            }
            builder.url(urlBuilder.build());
        } else {
            builder.url(url);
            // Raw content wins over the file and the parameters, which are then not sent;
            // mediaType is passed through as set.
            if (content != null) {
                body = RequestBody.create(mediaType, content);
            } else if (file != null) {
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (Map.Entry<String, String> e : params.entrySet()) {
                    multipart.addFormDataPart(e.getKey(), String.valueOf(e.getValue()));
                }
                // The file part comes after all plain parameter parts and is always typed
                // application/octet-stream.
                multipart.addFormDataPart(fileKey, fileName,
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
                body = multipart.build();
            } else {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    form.add(e.getKey(), String.valueOf(e.getValue()));
                }
                body = form.build();
            }
        }
        return new RequestCall(builder, method, body);
    }
}
