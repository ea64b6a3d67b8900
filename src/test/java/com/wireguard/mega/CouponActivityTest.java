/*
 * Tests the coupon screen against the StubServer. A valid check and a first code come first. Then
 * the same new code is declined and later accepted, which extends the account by 30 days and
 * finishes with RESULT_OK and updated=true. A reused code and an unknown code each show the
 * server's message. check types a code, taps the check button and returns the dialog that follows.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.wireguard.android.R;
import com.wireguard.mega.activity.CouponActivity;
import com.wireguard.mega.util.JPreferenceUtil;
import com.wireguard.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void couponRenewsOnceAndReturnsUpdated() throws Exception {
        Phone.reset();
        StubServer stub = StubServer.ensureStarted();
        String email = "CouponActivityTest.renew@mail.example";
        SubsActivityTest.signIn(ctx, email);
        // The expiry before applying is kept so the exact 30-day increase can be checked
        // afterwards.
        long before = stub.accounts.get(email).expiration;
        CouponActivity a = Robolectric.buildActivity(CouponActivity.class).setup().get();
        AlertDialog d = check(a, "GIFT30DAYS");
        assertEquals(ctx.getString(R.string.toast_valid_coupon), shadowOf(d).getMessage());
        Phone.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        d = check(a, "GIFT30DAYS2026");
        assertEquals("Gift 30 days", shadowOf(d).getTitle());
        Phone.tap(d.getButton(AlertDialog.BUTTON_NEGATIVE)); // not now
        // Declining leaves the code unspent on the stub, so the same code can be checked again
        // right after.
        assertFalse(stub.usedCoupons.contains("GIFT30DAYS2026"));
        d = check(a, "GIFT30DAYS2026");
        Phone.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        d = SubsActivityTest.next(d);
        assertEquals(ctx.getString(R.string.toast_apply_coupon), shadowOf(d).getMessage());
        Phone.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        // The stub adds exactly 30 days: 30 × 86_400_000 = 2_592_000_000 ms.
        assertEquals(before + 30 * DAY, stub.accounts.get(email).expiration);
        // The saved expiry is in seconds, so the same 30 days adds 2_592_000 to before / 1000.
        assertEquals(before / 1000 + 30 * 24 * 3600, JPreferenceUtil.getInt(ctx, "expire", 0));
        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertTrue(sa.getResultIntent().getBooleanExtra("updated", false));
        assertTrue(a.isFinishing());
        CouponActivity again = Robolectric.buildActivity(CouponActivity.class).setup().get();
        // A fresh screen proves the code is spent on the server, not just on the first screen.
        assertEquals("This coupon was already used", shadowOf(check(again, "GIFT30DAYS2026")).getMessage());
    }

    @Test
    public void unknownCouponShowsServersMessage() {
        Phone.reset();
        StubServer.ensureStarted();
        CouponActivity a = Robolectric.buildActivity(CouponActivity.class).setup().get();
        assertEquals("Unknown coupon NOSUCHCOUPON", shadowOf(check(a, "NOSUCHCOUPON")).getMessage());
    }

    /** Types the code, taps the check button and returns the dialog it leads to. */
    private static AlertDialog check(CouponActivity a, String code) {
        ((EditText) a.findViewById(R.id.couponKey)).setText(code);
        // The dialog shown before the tap is passed to next, so the dialog returned is the one the
        // tap produced, not the one already showing.
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        Phone.touch(a.findViewById(R.id.checkButton));
        return SubsActivityTest.next(shown);
    }
}
