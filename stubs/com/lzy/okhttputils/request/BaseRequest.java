// Stand-in for okhttputils (com.lzy.net:okhttputils), written from this app's calls.
package com.lzy.okhttputils.request;

import android.os.Handler;

import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.AbsCallback;
import com.lzy.okhttputils.model.HttpHeaders;
import com.lzy.okhttputils.model.HttpParams;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/** R is the subclass, so chained calls keep its type. Common headers and params are copied in. */
@SuppressWarnings("unchecked")
public abstract class BaseRequest<R extends BaseRequest> {
    protected final String url;
    protected final HttpParams params = new HttpParams();
    protected final HttpHeaders headers = new HttpHeaders();

    public BaseRequest(String url) {
        this.url = url;
        headers.put(OkHttpUtils.getInstance().getCommonHeaders());
        params.put(OkHttpUtils.getInstance().getCommonParams());
    }

    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    /** Every request goes to the network; NO_CACHE is the only mode the app uses. */
    public R cacheMode(CacheMode cacheMode) {
        return (R) this;
    }

    /** A builder with the URL and, for this method, the params (query string or body). */
    protected abstract Request.Builder newRequestBuilder(AbsCallback<?> callback);

    /**
     * onBefore runs here, before the request is built. The response is parsed on OkHttp's thread;
     * onResponse or onError, then onAfter, run on the main thread. Status 400-599 is an error with
     * no exception.
     */
    public <T> void execute(final AbsCallback<T> callback) {
        callback.onBefore(this);
        Request.Builder builder = newRequestBuilder(callback);
        for (Map.Entry<String, String> header : headers.headersMap.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        final Request request = builder.build();
        final Handler delivery = OkHttpUtils.getInstance().getDelivery();
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(call, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() >= 400 && response.code() <= 599) {
                        deliverError(call, response, null);
                        return;
                    }
                    T data = callback.parseNetworkResponse(response);
                    delivery.post(() -> {
                        callback.onResponse(false, data, request, response);
                        callback.onAfter(false, data, call, response, null);
                    });
                } catch (Exception e) {
                    deliverError(call, response, e);
                } finally {
                    response.close();
                }
            }

            private void deliverError(Call call, Response response, Exception e) {
                delivery.post(() -> {
                    callback.onError(false, call, response, e);
                    callback.onAfter(false, null, call, response, e);
                });
            }
        });
    }
}
