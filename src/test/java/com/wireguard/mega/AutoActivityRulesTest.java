/*
 * Robolectric tests of AutoActivity against the shared local StubServer. They cover sign-in with
 * the account bound to this device, the notice panel, leaving before an answer, the one-day skip
 * of the checks, and failover over Domain's hosts. Each test starts from Phone.reset. The failover
 * tests swap Domain's static host fields by reflection through domains and put them back in
 * finally, because those fields are shared with every later test in the JVM.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.wireguard.android.Application;
import com.wireguard.android.R;
import com.wireguard.mega.activity.AutoActivity;
import com.wireguard.mega.activity.ConnectActivity;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.util.JPreferenceUtil;
import com.wireguard.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AutoActivityRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Sets the app's own domain names (gives the old ones back); a name stubs/hosts lacks fails for real. */
    private static String[] domains(String[] fields, String[] names) throws Exception {
        // The old value of each field is read before it is overwritten, and the array is returned
        // so the caller's finally block can restore it by calling domains again with the same
        // field names.
        String[] old = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Field f = Domain.class.getDeclaredField(fields[i]);
            f.setAccessible(true);
            old[i] = (String) f.get(null);
            f.set(null, names[i]);
        }
        Phone.reset();
        return old;
    }

    @Test
    public void accountOfThisDeviceSignsInAutomatically() throws Exception {
        Phone.reset();
        // The account made here is the one the automatic sign-in should find for this device. Its
        // e-mail, expiry and token are then compared with what the app saved.
        StubServer.Account acc = Phone.account("AutoActivityRulesTest.bound@example.com", "secret1");
        AutoActivity a = Robolectric.buildActivity(AutoActivity.class).setup().get();
        assertEquals(ConnectActivity.class.getName(), Phone.next(a).getComponent().getClassName());
        assertEquals(acc.email, JPreferenceUtil.getString(ctx, "email", ""));
        // The app keeps the expiry in whole seconds. An expiration of 5_000_123 ms is saved as
        // 5_000, because the cast drops the remainder.
        assertEquals((int) (acc.expiration / 1000), JPreferenceUtil.getInt(ctx, "expire", 0));
        assertEquals(acc.token, new JSONObject(JPreferenceUtil.getString(ctx, "keyJson", "")).getString("token"));
        // A successful sign-in also creates one tunnel per country. Each of these three must exist
        // under its country name.
        for (String country : new String[]{"Germany", "Japan", "Canada"})
            assertEquals(country, Application.Companion.getTunnelManager().getTunnel(country).getName());
    }

    @Test
    public void noticeShowsItsButtonsAndNoSignsIn() {
        Phone.reset();
        StubServer s = StubServer.ensureStarted();
        // The stub answers the notice check with this object. Both buttons are enabled, so the
        // test can see Yes and tap No.
        s.notice = new Gson().fromJson("{text:'AutoActivityRulesTest notice',hasNo:true,hasYes:true,"
                + "noCap:'No',yesCap:'Yes',urlYes:'https://www.vpnsite.example'}", JsonObject.class);
        try {
            AutoActivity a = Robolectric.buildActivity(AutoActivity.class).setup().get();
            Phone.waitFor(() -> a.findViewById(R.id.llNoti).getVisibility() == View.VISIBLE);
            assertEquals("AutoActivityRulesTest notice", Phone.text(a, R.id.tvNotiText));
            assertEquals(View.VISIBLE, a.findViewById(R.id.btNotiYes).getVisibility());
            // Tapping No lets the flow go on to the automatic sign-in. With no bound account, that
            // sign-in ends in the refusal dialog checked below.
            Phone.tap(a.findViewById(R.id.btNotiNo));
            // No account is bound to this device: the automatic sign-in's refusal.
            assertEquals("No account is registered on this device", shadowOf(Phone.dialog()).getMessage().toString());
        } finally {
            // The stub is shared across tests, so the notice is cleared even when an assertion
            // above fails.
            s.notice = null;
        }
    }

    @Test
    public void leavingBeforeTheAnswerShowsNothingMore() {
        Phone.reset();
        StubServer stub = StubServer.ensureStarted();
        synchronized (stub) {   // the server answers once the screen is gone
            ActivityController<AutoActivity> c = Robolectric.buildActivity(AutoActivity.class).setup();
            c.get().getOnBackPressedDispatcher().onBackPressed();   // Back while the notice check is on its way
            // The whole lifecycle runs inside the lock, so the activity is destroyed before the
            // stub can send its answer.
            c.pause().stop().destroy();
        }
        // For 2 seconds the main looper is drained every 20 ms. This gives the late answer time to
        // arrive and its callback time to run; any dialog it opened would fail the check below.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; SystemClock.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginYoungerThanADaySkipsTheChecks() {
        Phone.reset();
        // Time in whole minutes, the unit the app saves under "min". now − 1439 is less than a day
        // old and goes straight to ConnectActivity, while now − 1440 is exactly a day and shows
        // the checking screen.
        int now = (int) (System.currentTimeMillis() / 60000);
        JPreferenceUtil.saveInt(ctx, "min", now - 24 * 60 + 1);
        AutoActivity a = Robolectric.buildActivity(AutoActivity.class).setup().get();
        assertEquals(ConnectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        JPreferenceUtil.saveInt(ctx, "min", now - 24 * 60);
        AutoActivity b = Robolectric.buildActivity(AutoActivity.class).setup().get();
        assertNotNull(b.findViewById(R.id.ivAuto));
        Phone.dialog();
    }

    @Test
    public void networkErrorSwitchesToTheNextDomain() throws Exception {
        // Only domain1 gets a host the stub's hosts lack, so the first request fails at the
        // network level and the app must retry on domain2.
        String[] fields = {"domain1"}, old = domains(fields, new String[]{"node1.unmapped.example"});
        try {
            Phone.account("AutoActivityRulesTest.failover@example.com", "secret1");
            AutoActivity a = Robolectric.buildActivity(AutoActivity.class).setup().get();
            assertEquals(ConnectActivity.class.getName(), Phone.next(a).getComponent().getClassName());
            // The saved "domain" is now the second host, so the failover persists for later
            // requests.
            assertEquals("node2.vpn.example", JPreferenceUtil.getString(ctx, "domain", ""));
        } finally {
            domains(fields, old);
        }
    }

    @Test
    public void everyDomainUnreachableShowsBlocked() throws Exception {
        String[] fields = {"domain1", "domain2", "domain3"};
        // All three hosts fail, so the app runs off the end of the list. The user sees the blocked
        // message, hasReset is true and the last host stays saved.
        String[] old = domains(fields, new String[]{"node1.unmapped.example", "node2.unmapped.example", "jump.unmapped.example"});
        try {
            AutoActivity a = Robolectric.buildActivity(AutoActivity.class).setup().get();
            AlertDialog d = Phone.dialog();
            assertEquals(a.getString(R.string.pop_msg_blocked), shadowOf(d).getMessage().toString());
            assertTrue(Domain.hasReset());
            assertEquals("jump.unmapped.example", JPreferenceUtil.getString(ctx, "domain", ""));
        } finally {
            domains(fields, old);
        }
    }
}
