// Stand-in for com.androidnetworking.common.ANRequest of Fast-Android-Networking
// (com.amitshekhar.android:android-networking 1.0.x, not served): a request built by AndroidNetworking.request(url,
// method) with a file as its body and extra headers, sent synchronously over OkHttp (served).
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest<T extends ANRequest> {
    private static final String CONNECTION_ERROR = "connectionError";
    private static final String RESPONSE_FROM_SERVER_ERROR = "responseFromServerError";
    private static final String PARSE_ERROR = "parseError";

    private final String url;
    private final int method;
    private final OkHttpClient okHttpClient;
    private final File file;
    private final Map<String, String> headers;
    private final Object tag;

    private ANRequest(DynamicRequestBuilder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.okHttpClient = builder.okHttpClient != null ? builder.okHttpClient : new OkHttpClient();
        this.file = builder.file;
        this.headers = builder.headers;
        this.tag = builder.tag;
    }

    /**
     * Sends the request and waits for the answer, parsed as a JSON object. An HTTP error answer gives an error with
     * errorDetail "responseFromServerError", a failed connection one with "connectionError" whose cause wraps the
     * I/O exception (as the library reports it).
     */
    public ANResponse<JSONObject> executeForJSONObject() {
        RequestBody body = null;
        if (file != null) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            body = RequestBody.create(file, MediaType.parse(type != null ? type : "application/octet-stream"));
        } else if (method != Method.GET) {
            body = RequestBody.create(new byte[0], null);
        }
        Request.Builder request = new Request.Builder().url(url).tag(tag);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // OkHttp sets the body's own length
            if (!header.getKey().equalsIgnoreCase("Content-Length")) request.header(header.getKey(), header.getValue());
        }
        request.method(methodName(method), body);
        try (Response response = okHttpClient.newCall(request.build()).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            if (response.code() >= 400) {
                ANError error = new ANError();
                error.setErrorCode(response.code());
                error.setErrorBody(text);
                error.setErrorDetail(RESPONSE_FROM_SERVER_ERROR);
                return new ANResponse<>(error);
            }
            try {
                return new ANResponse<>(new JSONObject(text));
            } catch (JSONException e) {
                ANError error = new ANError(e);
                error.setErrorDetail(PARSE_ERROR);
                return new ANResponse<>(error);
            }
        } catch (IOException e) {
            ANError error = new ANError(new ANError(e));
            error.setErrorDetail(CONNECTION_ERROR);
            return new ANResponse<>(error);
        }
    }

    private static String methodName(int method) {
        return method == Method.GET ? "GET" : "POST";
    }

    @Override
    public String toString() {
        return "ANRequest{method=" + methodName(method) + ", url=" + url + ", file=" + file + ", tag=" + tag + "}";
    }

    public static class DynamicRequestBuilder {
        private final String url;
        private final int method;
        private OkHttpClient okHttpClient;
        private File file;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Object tag;

        public DynamicRequestBuilder(String url, int method) {
            this.url = url;
            this.method = method;
        }

        public DynamicRequestBuilder setOkHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        public DynamicRequestBuilder addFileBody(File file) {
            this.file = file;
            return this;
        }

        public DynamicRequestBuilder addHeaders(Map<String, String> headerMap) {
            if (headerMap != null) headers.putAll(headerMap);
            return this;
        }

        public DynamicRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
