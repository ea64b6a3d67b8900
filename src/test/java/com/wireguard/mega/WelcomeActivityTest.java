/*
 * Robolectric tests that drive WelcomeActivity's sign-up, log-in and forgotten-password panels
 * with touches and typed text, while StubServer answers every request the screens send. Touches go
 * through the window, so only a view that is laid out and visible on the 360 x 640 dp screen takes
 * them. Each test calls Phone.reset() and then builds a fresh activity. The assertions check what
 * the user sees, such as dialog texts and filled fields, and what the server or preferences
 * recorded.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.wireguard.android.Application;
import com.wireguard.android.R;
import com.wireguard.mega.activity.ConnectActivity;
import com.wireguard.mega.activity.VerifyActivity;
import com.wireguard.mega.activity.WelcomeActivity;
import com.wireguard.mega.util.JPreferenceUtil;
import com.wireguard.mega.util.UdidUtil;
import com.wireguard.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;


/** A common 360 x 640 dp phone: Robolectric's default screen is too short for the key pad. */
@Config(qualifiers = "w360dp-h640dp")
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /** A finger down and up on the view's middle, through the window as on a screen. */
    static void touch(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // The middle of the view in window coordinates. For example, a view at (20, 100) that is
        // 80 x 40 is touched at (60, 120).
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
        // The down time and the event time are the same instant, so the gesture is a plain tap
        // with no long press.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        // Runs the click handlers and dialogs that the UP event posted, before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the view; the answering dialog's text, the dialog closed. */
    private static String answer(View v) {
        touch(v);
        AlertDialog d = Phone.dialog();
        // The message is read before the dialog is closed, so each call leaves no dialog open for
        // the next check.
        String m = shadowOf(d).getMessage().toString();
        Phone.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        return m;
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(WelcomeActivity w, int id, String text) {
        ((EditText) w.findViewById(id)).setText(text);
    }

    @Test
    public void signUpThroughTheCodeScreenThenLogIn() {
        Phone.reset();
        StubServer s = StubServer.ensureStarted();
        String email = "WelcomeActivityTest.signup@example.com";
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        touch(w.findViewById(R.id.llPromtUp));
        type(w, R.id.signEmail, email);
        type(w, R.id.signPassword, "secret1");
        // Without this tap, sign-up stops at the privacy check, as the next test shows.
        Phone.tap(w.findViewById(R.id.ivPrivacy));
        touch(w.findViewById(R.id.signButton));
        // Robolectric records the intent but does not start the activity, so the test builds
        // VerifyActivity from that intent.
        Intent toVerify = shadowOf(w).getNextStartedActivity();
        VerifyActivity v = Robolectric.buildActivity(VerifyActivity.class, toVerify).setup().get();
        // The hint changes only after the server has answered, so the code is in s.codes by the
        // time it is read.
        Phone.waitFor(() -> Phone.text(v, R.id.tvSentHint).equals(v.getString(R.string.toast_msg_sent)));
        // Touches each digit of the code that was sent to the server. This relies on tvKey0
        // through tvKey9 having consecutive ids. For example, the code "407" touches tvKey0 + 4,
        // then + 0, then + 7.
        for (char c : s.codes.get(email).toCharArray()) touch(v.findViewById(R.id.tvKey0 + c - '0'));
        // Lets the delayed work after the last digit run. That work ends with the activity
        // finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(v.isFinishing());
        // Hands VerifyActivity's result back to WelcomeActivity, as the platform would on return.
        shadowOf(w).receiveResult(toVerify, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        Phone.waitFor(() -> Phone.text(w, R.id.loginEmail).equals(email));
        assertEquals("secret1", Phone.text(w, R.id.loginPassword));
        assertEquals(View.VISIBLE, w.findViewById(R.id.llSignIn).getVisibility());
        // The device id sent with sign-up is the one UdidUtil gives here. The log-in test later
        // uses it as a password.
        assertEquals(UdidUtil.getUniqueIdentifier(w), s.accounts.get(email).udid);
        touch(w.findViewById(R.id.loginButton));
        assertEquals(ConnectActivity.class.getName(), Phone.next(w).getComponent().getClassName());
    }

    @Test
    public void signUpChecksEachFieldBeforeAnyRequest() {
        Phone.reset();
        StubServer s = StubServer.ensureStarted();
        String email = "WelcomeActivityTest.refused@example.com";
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        touch(w.findViewById(R.id.llPromtUp));
        View sign = w.findViewById(R.id.signButton);
        // The address has no domain, so the e-mail check fails first. Each later case mends the
        // field that the one before it refused.
        type(w, R.id.signEmail, "WelcomeActivityTest.refused@");
        type(w, R.id.signPassword, "secret1");
        assertEquals(w.getString(R.string.toast_valid_email), answer(sign));
        type(w, R.id.signEmail, email);
        // A five-character password is refused, while "secret1" passes.
        type(w, R.id.signPassword, "12345");
        assertEquals(w.getString(R.string.toast_valid_password), answer(sign));
        type(w, R.id.signPassword, "secret1");
        assertEquals(w.getString(R.string.toast_valid_privacy), answer(sign));
        assertNull(shadowOf(w).getNextStartedActivity());
        // Neither the code request nor sign-up reached the server.
        assertFalse(s.codes.containsKey(email) || s.accounts.containsKey(email));
    }

    @Test
    public void logInSavesKeysAndMakesTunnels() throws Exception {
        Phone.reset();
        // The server holds an account whose address has no "@", so only the app's own check can
        // refuse it.
        StubServer.Account noAt = Phone.account("WelcomeActivityTest.login", "secret1");
        StubServer.Account acc = Phone.account("WelcomeActivityTest.login@example.com", "abc12");
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View login = w.findViewById(R.id.loginButton);
        type(w, R.id.loginEmail, noAt.email);
        type(w, R.id.loginPassword, "secret1");
        assertEquals(w.getString(R.string.toast_valid_email), answer(login));
        type(w, R.id.loginEmail, acc.email);
        type(w, R.id.loginPassword, "abc12");
        assertEquals(w.getString(R.string.toast_valid_password), answer(login));
        // Both log-in times are still zero, so the two refusals above came from the app and not
        // from the server.
        assertEquals(0, noAt.lastLogin + acc.lastLogin);
        type(w, R.id.loginPassword, "wrong-password");
        // The server's refusal text is shown as it came.
        assertEquals("Wrong e-mail or password", answer(login));
        // Made on this device: its id (which the panel pre-fills) is a password too.
        type(w, R.id.loginPassword, UdidUtil.getUniqueIdentifier(w));
        touch(login);
        assertEquals(ConnectActivity.class.getName(), Phone.next(w).getComponent().getClassName());
        assertEquals(acc.email, JPreferenceUtil.getString(w, "email", ""));
        // The preference holds the expiry in seconds: the server's milliseconds divided by 1000
        // and cast to int.
        assertEquals((int) (acc.expiration / 1000), JPreferenceUtil.getInt(w, "expire", 0));
        assertEquals(acc.token, new JSONObject(JPreferenceUtil.getString(w, "keyJson", "")).getString("token"));
        assertEquals("Japan", Application.Companion.getTunnelManager().getTunnel("Japan").getName());
    }

    @Test
    public void forgottenPasswordGivesANoteOrTheServersError() throws Exception {
        Phone.reset();
        StubServer.Account acc = Phone.account("WelcomeActivityTest.forgot@example.com", "secret1");
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View forgot = w.findViewById(R.id.llPromptForgot);
        type(w, R.id.loginEmail, acc.email);
        assertEquals(w.getString(R.string.toast_reset_pw), answer(forgot));
        type(w, R.id.loginEmail, "WelcomeActivityTest.unknown@example.com");
        // An unknown address gets the server's 404 message rather than the app's note.
        assertEquals("No account for WelcomeActivityTest.unknown@example.com", answer(forgot));
    }
}
