/*
 * Sends JSON POST and plain GET requests through one shared OkHttp client. Each result comes back
 * through a three-way callback. Both senders build a Request and pass it to enqueue, which runs it
 * on OkHttp's own threads. The status and body are read there, and only the callback call is
 * posted to the main Looper's Handler, so the callback code may touch views.
 */
package com.wireguard.mega.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous HTTP calls; every callback is delivered on the main thread.
 */
public class OkHttpUtil {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Content type of every POST body, so the server receives the payload as UTF-8 JSON.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public interface HttpCallback {
        void onSuccess(String response);

        void onFail(String response);

        void onError(String errorMsg);
    }

    public static void sendPostRequest(String url, String json, HttpCallback cb) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(json, JSON)).build();
        enqueue(request, cb);
    }

    public static void sendGetRequest(String url, HttpCallback cb) {
        enqueue(new Request.Builder().url(url).get().build(), cb);
    }

    /**
     * A 2xx body goes to onSuccess, any other status's body to onFail, no answer to onError.
     */
    private static void enqueue(Request request, HttpCallback cb) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // String.valueOf turns a null exception message into the text "null", so onError
                // never receives a null argument.
                String msg = String.valueOf(e.getMessage());
                mainHandler.post(() -> cb.onError(msg));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean ok = response.isSuccessful();
                // The body is read into a String on the worker thread before the response is
                // closed, because a closed body could not be read later inside the posted lambda.
                String body = response.body().string();
                response.close();
                // Only the ready-made values ok and body cross to the main thread, so the callback
                // never touches the Response object.
                mainHandler.post(() -> {
                    if (ok) cb.onSuccess(body);
                    else cb.onFail(body);
                });
            }
        });
    }
}
