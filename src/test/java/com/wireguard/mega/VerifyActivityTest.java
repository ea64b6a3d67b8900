/*
 * Checks the four-digit code screen against the codes the stub server records for each address.
 * One test shows a wrong code refused and the right one accepted after a backspace; the other
 * covers the three-minute countdown and resending. keys types on the screen's key pad and returns
 * the four shown digits, and open resets state, sets the address and waits for the sent hint.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.wireguard.android.R;
import com.wireguard.mega.activity.VerifyActivity;
import com.wireguard.mega.config.Global;
import com.wireguard.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** A common 360 x 640 dp phone: Robolectric's default screen is too short for the key pad. */
@Config(qualifiers = "w360dp-h640dp")
@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {
    /** Types on the key pad; "<" is the backspace key. */
    private static String keys(VerifyActivity v, String keys) {
        // A digit key's id is tvKey0 plus the digit, for example '7' gives tvKey0 + 7, so the ten
        // key ids must be consecutive.
        for (char c : keys.toCharArray()) WelcomeActivityTest.touch(v.findViewById(c == '<' ? R.id.tvKeyBs : R.id.tvKey0 + c - '0'));
        // Empty boxes add nothing, so typing "123<" gives two characters.
        return Phone.text(v, R.id.tvVerify1) + Phone.text(v, R.id.tvVerify2) + Phone.text(v, R.id.tvVerify3) + Phone.text(v, R.id.tvVerify4);
    }

    /** Opens the code screen for the address, as WelcomeActivity does, and waits until the code is sent. */
    private static VerifyActivity open(String email) {
        Phone.reset();
        StubServer.ensureStarted();
        // Set before the screen is built; the screen shows this address in tvEmail.
        Global.emailAddress = email;
        VerifyActivity v = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        Phone.waitFor(() -> Phone.text(v, R.id.tvSentHint).equals(v.getString(R.string.toast_msg_sent)));
        return v;
    }

    @Test
    public void wrongCodeIsRefusedAndTheRightOneAccepted() {
        String email = "VerifyActivityTest.code@example.com";
        VerifyActivity v = open(email);
        assertEquals(email, Phone.text(v, R.id.tvEmail));
        String code = StubServer.ensureStarted().codes.get(email);
        // Adds one to the last digit, wrapping 9 to 0; for example, "4829" becomes "4820".
        String wrong = code.substring(0, 3) + (char) ('0' + (code.charAt(3) - '0' + 1) % 10);
        assertEquals(code.substring(0, 2), keys(v, code.substring(0, 3) + "<"));
        // After "48", typing "20" fills the four boxes, so the extra "7" finds no empty box and
        // changes nothing.
        assertEquals(wrong, keys(v, wrong.substring(2) + "7"));
        // Three seconds of looper time let the pending check run; the screen stays open and
        // Global.activated stays false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(v.isFinishing() || Global.activated);
        // One backspace clears the last box, and the right digit completes the code.
        assertEquals(code, keys(v, "<" + code.charAt(3)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(v.isFinishing() && Global.activated);
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
    }

    @Test
    public void timerCountsThreeMinutesAndResendSendsTheCodeAgain() {
        String email = "VerifyActivityTest.resend@example.com";
        VerifyActivity v = open(email);
        StubServer s = StubServer.ensureStarted();
        // Removing the code lets the later get prove that the resend stored the same code again.
        String code = s.codes.remove(email);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds after a 03:00 start, the counter shows 02:50.
        assertEquals("02:50", Phone.text(v, R.id.tvTimeCounter));
        WelcomeActivityTest.touch(v.findViewById(R.id.tvResend));
        // Resend restarts the countdown at once, before the sent hint changes.
        assertEquals("03:00", Phone.text(v, R.id.tvTimeCounter));
        Phone.waitFor(() -> Phone.text(v, R.id.tvSentHint).equals(v.getString(R.string.toast_msg_resent)));
        assertEquals(code, s.codes.get(email));
        // 200 s is past three minutes, and the counter stops at 00:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals("00:00", Phone.text(v, R.id.tvTimeCounter));
        keys(v, code);   // typed after the countdown ran out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The code is still accepted after the countdown has run out.
        assertTrue(v.isFinishing() && Global.activated);
    }
}
