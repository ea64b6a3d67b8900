package com.wireguard.mega;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;

import com.wireguard.mega.config.Constant;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.config.Global;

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
        try {
            for (String f : new String[]{"emailAddress", "cacheEmail", "cacheIP", "cacheRouteName", "activeCode"})
                Global.class.getField(f).set(null, "");
            Global.hasHardBuilt = Global.isUpdating = Global.activated = false;
            Constant.userKey = null;
            java.lang.reflect.Field d = Domain.class.getDeclaredField("domain"), r = Domain.class.getDeclaredField("reseted");
            java.lang.reflect.Field d1 = Domain.class.getDeclaredField("domain1");
            d.setAccessible(true); r.setAccessible(true); d1.setAccessible(true);
            d.set(null, d1.get(null));
            r.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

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
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
