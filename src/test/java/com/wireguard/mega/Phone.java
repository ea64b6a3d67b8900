package com.wireguard.mega;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.wireguard.mega.activity.AutoActivity;
import com.wireguard.mega.activity.ConnectActivity;

import com.wireguard.mega.config.Constant;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.config.Global;
import com.wireguard.mega.redirect.vo.SignUpVo;
import com.wireguard.mega.util.UdidUtil;
import com.wireguard.stub.StubServer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Test helper: lets the main looper run until a condition holds, as a phone's UI thread would. */
public final class Phone {
    private Phone() {}

    /**
     * Robolectric keeps one class loader for the tests of a sandbox, so the app's static state
     * (the cached e-mail, the signed-in keys, the chosen domain) is set back to a new start.
     */
    public static void reset() {
        // Each name must be a public static String field on Global. A missing one throws and fails
        // the test rather than leaving an earlier test's value in place.
        try {
            for (String f : new String[]{"emailAddress", "cacheEmail", "cacheIP", "cacheRouteName", "activeCode"})
                Global.class.getField(f).set(null, "");
            Global.hasHardBuilt = Global.isUpdating = Global.activated = false;
            Constant.userKey = null;
            // "domain" and "reseted" are private, so they are reached with getDeclaredField and
            // setAccessible. "domain" gets back the value held in "domain1".
            java.lang.reflect.Field d = Domain.class.getDeclaredField("domain"), r = Domain.class.getDeclaredField("reseted");
            java.lang.reflect.Field d1 = Domain.class.getDeclaredField("domain1");
            d.setAccessible(true); r.setAccessible(true); d1.setAccessible(true);
            d.set(null, d1.get(null));
            r.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls the condition and runs main-looper work between checks, so callbacks posted from other
     * threads get delivered. The 15 s limit is wall-clock time, not looper time. The 20 ms sleep
     * lets background threads post their answers.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
    }

    /** Taps a view and lets what the tap posts run. */
    public static void tap(android.view.View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a framework alert dialog to show and returns it. */
    public static AlertDialog dialog() {
        // The showing check matters because the latest dialog may already have been dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A finger down and up on a view that reacts to touch, not to clicks. */
    public static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up share one time, so the view sees a quick tap with no long press in between.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the TextView with this id on a screen or in a view. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** Waits for the activity to start the next one and returns its intent. */
    public static Intent next(Activity a) {
        // A one-element array lets the lambda keep what it found. getNextStartedActivity takes the
        // intent out of the queue, so it can be read only once.
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    /** An account made on the stub server, bound to this device as the app's sign-up makes it. */
    public static StubServer.Account account(String email, String password) throws Exception {
        StubServer.ensureStarted();
        Context ctx = RuntimeEnvironment.getApplication();
        // The device's unique id as the last argument binds the account to this device, which lets
        // AutoActivity sign in by it.
        String body = new Gson().toJson(new SignUpVo(ctx, email, password, "", UdidUtil.getUniqueIdentifier(ctx)));
        Request r = new Request.Builder().url("https://node1.vpn.example:8443/redddssl/redirect/signup")
                .post(RequestBody.create(body, MediaType.get("application/json"))).build();
        try (Response res = new OkHttpClient().newCall(r).execute()) {
            assertTrue(res.isSuccessful());
        }
        return StubServer.start().accounts.get(email);
    }

    /** Signs up with this device's id, this long left; AutoActivity then signs in by it and starts ConnectActivity. */
    public static ConnectActivity signIn(String email, long left) throws Exception {
        // The expiration is set on the stub's record after sign-up, so the sign-in that follows
        // sees this much time left.
        account(email, "Secret123").expiration = System.currentTimeMillis() + left;
        Intent i = next(Robolectric.buildActivity(AutoActivity.class).setup().get());
        return Robolectric.buildActivity(ConnectActivity.class, i).setup().get();
    }
}
