/*
 * Checks the privacy-consent round trip: WelcomeActivity starts with an unticked box, and touching
 * the prompt and then the privacy link starts PrivacyActivity, which shows the policy text served
 * by the stub. Touching agree finishes that screen with RESULT_OK, and once that result is handed
 * back to WelcomeActivity, the box switches to its ticked drawable.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.wireguard.android.R;
import com.wireguard.mega.activity.PrivacyActivity;
import com.wireguard.mega.activity.WelcomeActivity;
import com.wireguard.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h640dp")
@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {
    @Test
    public void agreeingReturnsAndTicksTheBox() {
        Phone.reset();
        // The expected text comes from the stub's own "privacy" data, so the test follows whatever
        // policy the stub serves.
        String policy = StubServer.ensureStarted().data.get("privacy").getAsString();
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ImageView tick = w.findViewById(R.id.ivPrivacy);
        assertEquals(R.drawable.rectangle_check, shadowOf(tick.getDrawable()).getCreatedFromResId());
        WelcomeActivityTest.touch(w.findViewById(R.id.llPromtUp));
        WelcomeActivityTest.touch(w.findViewById(R.id.tvPrivacy));
        // This same intent is passed to receiveResult below, so the result is matched to the
        // request that started the screen.
        Intent toPrivacy = shadowOf(w).getNextStartedActivity();
        PrivacyActivity p = Robolectric.buildActivity(PrivacyActivity.class, toPrivacy).setup().get();
        // Polls, idling the main looper, for up to 15 s until the policy text appears.
        Phone.waitFor(() -> Phone.text(p, R.id.tvPrivacy).equals(policy));
        WelcomeActivityTest.touch(p.findViewById(R.id.tvAgree));
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // Robolectric does not deliver a finished activity's result by itself, so it is handed
        // back to WelcomeActivity here.
        shadowOf(w).receiveResult(toPrivacy, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals(R.drawable.rectangle_check_press, shadowOf(tick.getDrawable()).getCreatedFromResId());
    }
}
