/*
 * Sends GET or form POST requests through one shared okhttp client: a RequestBuilder collects url,
 * params, headers and tag, build() must run before execute() to turn the params into a query
 * string or form body, and execute() calls onBefore at once, then posts onResponse or onError
 * followed by onAfter to the main thread; a call cancelled by tag gets no callback after onBefore.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the okhttputils library (not served by the registries reached here): builds GET and
 * form POST requests, runs them on okhttp3 and answers the callback on the main thread.
 */
public class OkHttpUtils {
    private static OkHttpUtils instance;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    public static RequestBuilder get() {
        return new RequestBuilder(false);
    }

    public static RequestBuilder post() {
        return new RequestBuilder(true);
    }

    /** Cancels the queued and running calls with this tag; they call back nothing. */
    public void cancelTag(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public static class RequestBuilder {
        private final boolean isPost;
        private final Map<String, String> params = new LinkedHashMap<>();
        private final Request.Builder builder = new Request.Builder();
        private String url;

        RequestBuilder(boolean isPost) {
            this.isPost = isPost;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder addParams(String key, String value) {
            params.put(key, value);
            return this;
        }

        public RequestBuilder headers(Map<String, String> headers) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
            return this;
        }

        public RequestBuilder tag(Object tag) {
            builder.tag(tag);
            return this;
        }

        public RequestBuilder build() {
            if (isPost) {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
                builder.url(url).post(form.build());
            } else {
                HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    query.addQueryParameter(entry.getKey(), entry.getValue());
                }
                builder.url(query.build()).get();
            }
            return this;
        }

        public void execute(StringCallback callback) {
            Request request = builder.build();
            callback.onBefore(request, 0);
            Handler main = getInstance().mainHandler;
            getInstance().client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> {
                        if (!call.isCanceled()) {
                            callback.onError(call, e, 0);
                            callback.onAfter(0);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    boolean ok = response.isSuccessful();
                    int code = response.code();
                    main.post(() -> {
                        if (call.isCanceled()) {
                            return;
                        }
                        if (ok) {
                            callback.onResponse(body, 0);
                        } else {
                            callback.onError(call, new IOException("request failed with code " + code), 0);
                        }
                        callback.onAfter(0);
                    });
                }
            });
        }
    }
}
