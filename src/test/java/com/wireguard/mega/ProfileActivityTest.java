/*
 * Checks what ProfileActivity shows after a sign-in and one applied coupon: the e-mail, the last
 * login time from the saved "min" preference, the newest subscription's name, and a single payment
 * row. That row's date, name and price are matched against the payment the stub recorded. The
 * account is made and the coupon posted through SubsActivityTest's helpers.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wireguard.android.R;
import com.wireguard.mega.activity.ProfileActivity;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.redirect.vo.CouponApplyVo;
import com.wireguard.mega.util.DateTimeUtil;
import com.wireguard.mega.util.JPreferenceUtil;
import com.wireguard.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @Test
    public void profileShowsEmailLastLoginAndCouponPayment() throws Exception {
        Phone.reset();
        StubServer stub = StubServer.ensureStarted();
        Context ctx = RuntimeEnvironment.getApplication();
        String email = "ProfileActivityTest@mail.example";
        SubsActivityTest.signIn(ctx, email);
        // Posting to the app's coupon endpoint makes the stub record a payment, and that payment
        // becomes the list's only row.
        SubsActivityTest.post(Domain.applyCoupon(ctx), new Gson().toJson(new CouponApplyVo(ctx, email, "WELCOME7DAYS01")));
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ListView list = a.findViewById(R.id.tab_payment_list);
        // The list fills after the screen is set up, so every field is read only after exactly one
        // row is present.
        Phone.waitFor(() -> list.getAdapter().getCount() == 1);
        View screen = a.getWindow().getDecorView();
        assertEquals(email, Phone.text(screen, R.id.tvEmail));
        // "min" holds minutes since the epoch, and multiplying by 60 gives the seconds passed to
        // convertTimeStampToDate; for example, minute 28,000,000 becomes 1,680,000,000 s.
        assertEquals(DateTimeUtil.convertTimeStampToDate(JPreferenceUtil.getInt(ctx, "min", 0) * 60L), Phone.text(screen, R.id.tvLogin));
        assertEquals("Welcome 7 days", Phone.text(screen, R.id.tvSubs)); // the newest payment's name
        JsonObject paid = stub.accounts.get(email).payments.get(0);
        // A null convertView makes the adapter build a new row view instead of reading a laid-out
        // child.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(DateTimeUtil.formatMillis(paid.get("date").getAsLong()), Phone.text(row, R.id.tv_pay_date));
        assertEquals("Welcome 7 days", Phone.text(row, R.id.tv_pay_name)); // the payment's name, as it has no method
        assertEquals("7days / € 0.00", Phone.text(row, R.id.tv_pay_price));
    }
}
