/*
 * Robolectric tests of the connect screen against the shared StubServer. They cover connecting and
 * disconnecting with the status texts and server reports, losing reachability while connected, the
 * expiry warnings before connecting, and the update dot and links. Each test signs in through
 * Phone.signIn with an expiry relative to now, then calls settle so its checks see every request
 * answered and handled. reopen moves the account's expiry on the stub and builds a fresh screen.
 * state and reported read the tunnel manager and the stub's report log.
 */
package com.wireguard.mega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.*;
import android.widget.*;

import com.wireguard.android.Application;
import com.wireguard.android.R;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.mega.activity.*;
import com.wireguard.mega.config.Constant;
import com.wireguard.mega.util.*;
import com.wireguard.stub.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    /**
     * Milliseconds in a day and in an hour, used to set an expiry relative to now: 30 * DAY is
     * 2_592_000_000.
     */
    private static final long DAY = 86_400_000L, HOUR = 3_600_000L;
    private final StubServer stub = StubServer.ensureStarted();

    @Before
    public void setUp() {
        Phone.reset();
        ShadowVpnService.setPrepareResult(null);   // the user allowed this app's VPN before
    }

    @Test
    public void connectsReportsAndDisconnects() throws Exception {
        String email = "ConnectActivityTest.connect@test.example";
        ConnectActivity c = settle(Phone.signIn(email, 30 * DAY));
        // The router shown on screen gives the key data whose peer endpoint the stub should enable
        // for this account.
        String router = Phone.text(c, R.id.tvRouter), endpoint = Constant.getKeyData(router).getPeer().getEndpoint();
        List<String> shown = new ArrayList<>();   // each status text with the tunnel's state at that moment
        ((TextView) c.findViewById(R.id.tvStatus)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int n) {}
            // Each text is recorded with the tunnel's state at that moment. This proves the four
            // steps appear while it is still DOWN and only "Connected" comes with UP.
            public void onTextChanged(CharSequence s, int a, int b, int n) { shown.add(s + " " + state(router)); }
            public void afterTextChanged(Editable s) {}
        });
        Phone.touch(c.findViewById(R.id.ivConnect));
        Phone.waitFor(() -> Phone.text(c, R.id.tvStatus).equals("Connected"));
        assertEquals(List.of("[1/4] Connecting… DOWN", "[2/4] Connecting… DOWN", "[3/4] Connecting… DOWN",
                "[4/4] Connecting… DOWN", "Connected UP"), shown.subList(0, 5));
        // The connect request made the stub record an ip for the account and enable the router's
        // endpoint for it.
        assertEquals("127.0.0.1", stub.accounts.get(email).ip);
        assertTrue(stub.accounts.get(email).enabled.contains(endpoint));
        // Advancing the looper six seconds gives the app's reachability check time to run, and
        // then the stub must hold a working=true report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Phone.waitFor(() -> reported(email, true));

        shown.clear();
        Phone.touch(c.findViewById(R.id.ivConnect));
        Phone.waitFor(() -> Phone.text(c, R.id.tvStatus).equals("Disconnected"));
        // Disconnecting removes the endpoint from the account on the stub, checked below.
        assertEquals(List.of("[2/2] Disconnecting… DOWN", "Disconnected DOWN"), shown);   // down, then disableiface
        assertFalse(stub.accounts.get(email).enabled.contains(endpoint));
    }

    @Test
    public void unreachableRouterIsTakenDownAndTheListOpens() throws Exception {
        String email = "ConnectActivityTest.unreachable@test.example";
        ConnectActivity c = settle(Phone.signIn(email, 30 * DAY));
        String router = Phone.text(c, R.id.tvRouter);
        Phone.touch(c.findViewById(R.id.ivConnect));
        Phone.waitFor(() -> Phone.text(c, R.id.tvStatus).equals("Connected"));
        // VpnUtil's pooled connections are evicted, so its next check opens a new connection and
        // picks up the proxy properties set below.
        Field f = VpnUtil.class.getDeclaredField("client");
        f.setAccessible(true);
        ((OkHttpClient) f.get(null)).connectionPool().evictAll();
        System.setProperty("https.proxyHost", "127.0.0.1");   // the site stops answering: its way leads nowhere
        System.setProperty("https.proxyPort", "9");
        AlertDialog d;
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            d = Phone.dialog();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The message quotes the router's name and then adds the not-working text.
        assertEquals("\"" + router + "\" " + c.getString(R.string.pop_msg_notwork), shadowOf(d).getMessage().toString());
        Phone.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming takes the tunnel down and sends a working=false report; both must happen
        // before the list screen is checked.
        Phone.waitFor(() -> state(router) == Tunnel.State.DOWN && reported(email, false));
        assertEquals(TunnelActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        // The router stays selected but is marked as not working in the key data the list screen
        // reads.
        assertFalse(Constant.getKeyData(router).working);   // the list the router screen shows marks it
        assertTrue(Constant.getKeyData(router).isSelected());
    }

    @Test
    public void expiryRulesBeforeConnecting() throws Exception {
        String email = "ConnectActivityTest.expiry@test.example";
        ConnectActivity c = settle(Phone.signIn(email, -2 * DAY));   // expired a day or more ago: must renew, no request
        Phone.touch(c.findViewById(R.id.ivConnect));
        AlertDialog d = Phone.dialog();
        assertEquals(c.getString(R.string.pop_msg_must_renew), shadowOf(d).getMessage().toString());
        // A null ip proves that no connect request reached the stub.
        assertNull(stub.accounts.get(email).ip);

        ConnectActivity c2 = reopen(email, -HOUR);   // under a day ago: counts as 0 days left, a warning; the server refuses
        Phone.touch(c2.findViewById(R.id.ivConnect));
        d = Phone.dialog();
        assertEquals(c.getString(R.string.pop_msg_should_renew), shadowOf(d).getMessage().toString());
        // The negative button goes on despite the warning. The stub then refuses the expired
        // account, so the status returns to Disconnected and nothing is enabled.
        Phone.tap(d.getButton(AlertDialog.BUTTON_NEGATIVE));
        Phone.waitFor(() -> Phone.text(c2, R.id.tvStatus).equals("Disconnected"));
        assertTrue(stub.accounts.get(email).enabled.isEmpty());

        Phone.touch(reopen(email, 3 * DAY + 20 * HOUR).findViewById(R.id.ivConnect));   // 3 whole days left: a warning
        d = Phone.dialog();
        assertEquals(c.getString(R.string.pop_msg_should_renew), shadowOf(d).getMessage().toString());
        d.dismiss();

        // 3 days 20 hours warns but 4 days 1 hour does not, because whole days are what count: 3
        // is under the limit, 4 is not.
        ConnectActivity c4 = reopen(email, 4 * DAY + HOUR);   // 4 days: connects without asking
        Phone.touch(c4.findViewById(R.id.ivConnect));
        Phone.waitFor(() -> state(Phone.text(c4, R.id.tvRouter)) == Tunnel.State.UP);
        // The latest dialog is still the one dismissed in the 3-day case, so connecting at 4 days
        // opened no new dialog.
        assertSame(d, ShadowDialog.getLatestDialog());
    }

    @Test
    public void redDotAndLinks() throws Exception {
        String email = "ConnectActivityTest.dot@test.example";
        ConnectActivity c = settle(Phone.signIn(email, 30 * DAY));   // plenty of days, but version 689 is newer than 688
        assertEquals(View.VISIBLE, c.findViewById(R.id.ivHint).getVisibility());
        Phone.touch(c.findViewById(R.id.ivSupport));
        Intent link = shadowOf(c).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://vpn-support.example/", link.getDataString());
        Phone.touch(c.findViewById(R.id.ivVersion));
        assertEquals("https://www.vpnsite.example/update.apk", shadowOf(c).getNextStartedActivity().getDataString());
        // Once the newest version equals the app's own, the dot hides at 30 days; at 3 days it
        // must show again because of the expiry alone.
        stub.newestVersion = 688;
        try {
            c = reopen(email, 30 * DAY);
            assertEquals(View.INVISIBLE, c.findViewById(R.id.ivHint).getVisibility());
            c = reopen(email, 3 * DAY + 20 * HOUR);   // 3 whole days left: shown again when the menu returns
            Phone.touch(c.findViewById(R.id.ivMenu));
            // The menu screen's RESULT_OK is fed back to the connect screen, which must then
            // recheck and show the dot again.
            shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
            assertEquals(View.VISIBLE, settle(c).findViewById(R.id.ivHint).getVisibility());
        } finally {
            // Restored in finally because the stub is shared by all tests.
            stub.newestVersion = 689;
        }
    }

    /** The expiry changes on the server; a new connect screen refreshes the account. */
    private ConnectActivity reopen(String email, long left) throws Exception {
        // Only the server's expiry changes; the new screen fetches it when it is created.
        stub.accounts.get(email).expiration = System.currentTimeMillis() + left;
        return settle(Robolectric.buildActivity(ConnectActivity.class).setup().get());
    }

    /** Waits until the app's requests are answered and the answers handled. */
    private static ConnectActivity settle(ConnectActivity c) throws Exception {
        Field f = OkHttpUtil.class.getDeclaredField("client");
        f.setAccessible(true);
        Dispatcher d = ((OkHttpClient) f.get(null)).dispatcher();
        // Waits until OkHttpUtil's shared client has no running or queued call. The idle after it
        // then runs the callbacks those calls posted to the main thread.
        Phone.waitFor(() -> d.runningCallsCount() + d.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static Tunnel.State state(String name) {
        return Application.Companion.getTunnelManager().getTunnel(name).getState();
    }

    /** Whether the stub got a reportiface request for this account with this result. */
    private boolean reported(String email, boolean working) {
        synchronized (stub.reports) {
            // The report list is read under its own monitor, the lock that guards it against
            // concurrent changes while it is scanned.
            return stub.reports.stream().anyMatch(r -> r.get("op").getAsString().equals("reportiface")
                    && r.get("email").getAsString().equals(email) && r.get("working").getAsBoolean() == working);
        }
    }
}
