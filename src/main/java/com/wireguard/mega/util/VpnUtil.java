package com.wireguard.mega.util;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tells whether the internet is reachable through the tunnel. Blocks: call it off the main thread.
 */
public class VpnUtil {
    /**
     * callTimeout bounds the whole call, DNS and connect included, so a dead route fails within 3
     * seconds.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .callTimeout(3, TimeUnit.SECONDS).build();

    /**
     * True when a well-known site gives any HTTP answer within 3 seconds.
     */
    public static boolean accessGoogle() {
        Request request = new Request.Builder().url("https://www.google.com/").build();
        try (Response response = client.newCall(request).execute()) {
            // Any status, even an error code, counts as reachable; only an exception means not.
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
