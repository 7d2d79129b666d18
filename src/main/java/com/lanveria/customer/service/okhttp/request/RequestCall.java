/*
 * Sends one prepared request asynchronously on the shared OkHttp client and routes every outcome
 * to a Callback through the delivery Handler. Request bodies are wrapped so that each write
 * reports upload progress. Responses are parsed on the OkHttp thread by the callback's
 * parseNetworkResponse, and only the parsed result crosses over to the Handler. With a non-null
 * callback the order is onBefore, any inProgress calls, then onResponse or onError, each followed
 * by onAfter.
 */
package com.lanveria.customer.service.okhttp.request;

import android.os.Handler;
import android.util.Log;

import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * 一个已构造好的请求.execute 异步发出,onBefore/inProgress/onResponse/onError/onAfter 都在主线程回调.
 */
public class RequestCall {

    private final Request.Builder builder;
    private final String method;
    private final RequestBody body;

    RequestCall(Request.Builder builder, String method, RequestBody body) {
        this.builder = builder;
        this.method = method;
        this.body = body;
    }

    public void execute(final Callback<?> callback) {
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        final Handler delivery = utils.getDelivery();
        final Callback<?> cb = callback;
        // The body is wrapped only when present, so GET requests carry no body and report no
        // progress.
        Request request = builder.method(method, body == null ? null : new ProgressBody(body, cb, delivery)).build();
        if (utils.getDebugTag() != null) {
            Log.d(utils.getDebugTag(), method + " " + request.url());
        }
        // onBefore runs synchronously on the thread that calls execute, before the request is
        // enqueued.
        if (cb != null) {
            cb.onBefore(request);
        }
        utils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFail(call, e);
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // A status outside 200–299 goes to onError as an IOException carrying the
                    // code, and the body is not parsed.
                    if (!response.isSuccessful()) {
                        sendFail(call, new IOException("request failed, response code is " + response.code()));
                        return;
                    }
                    if (cb == null) {
                        return;
                    }
                    // Parsing must consume the body here, because the finally block closes the
                    // response right after. A parse exception is sent to onError instead.
                    final Object result = cb.parseNetworkResponse(response);
                    delivery.post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(cb, result);
                            cb.onAfter();
                        }
                    });
                } catch (Exception e) {
                    sendFail(call, e);
                } finally {
                    response.close();
                }
            }

            // Nothing is posted when there is no callback.
            private void sendFail(final Call call, final Exception e) {
                if (cb == null) {
                    return;
                }
                delivery.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onError(call, e);
                        cb.onAfter();
                    }
                });
            }
        });
    }

    /**
     * Casts the parsed Object back to the callback's own type parameter, so a Callback<?> can
     * receive it.
     */
    @SuppressWarnings("unchecked")
    private static <T> void deliver(Callback<T> callback, Object result) {
        callback.onResponse((T) result);
    }

    /**
     * 写出请求体时把上传进度(0..1)交给回调的 inProgress
     */
    private static class ProgressBody extends RequestBody {
        private final RequestBody delegate;
        private final Callback<?> callback;
        private final Handler delivery;

        ProgressBody(RequestBody delegate, Callback<?> callback, Handler delivery) {
            this.delegate = delegate;
            this.callback = callback;
            this.delivery = delivery;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // contentLength is -1 when the length is unknown, and then every write reports 1.
            final long total = contentLength();
            // A new counting sink is made on each writeTo call, so a body written a second time
            // counts from zero again.
            Sink counting = new ForwardingSink(sink) {
                long written = 0;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    // Example: a 1000-byte body written as 400 and then 600 bytes posts 0.4 and
                    // then 1.0. Each write posts the value captured at that moment.
                    final float progress = total > 0 ? written * 1.0f / total : 1f;
                    if (callback != null) {
                        delivery.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.inProgress(progress);
                            }
                        });
                    }
                }
            };
            // The Okio buffer sits on top of the counting sink. The flush pushes the last buffered
            // bytes through it; without it, those bytes and their final progress report would not
            // reach OkHttp's sink. The sink owned by OkHttp is left open.
            BufferedSink buffered = Okio.buffer(counting);
            delegate.writeTo(buffered);
            buffered.flush();
        }
    }
}
