/*
 * Robolectric tests of the account menu, reached from the connect screen after Phone.signIn
 * creates a StubServer account with a chosen time left. The refresh test changes the expiration in
 * StubServer's account map and taps the logo to re-fetch it, checking the time-left label, the
 * date and the hint icon; the other tests click list rows and confirm logout. menu(), refresh()
 * and row() wrap the touches, dialogs and scrolling each step needs, and menu() and refresh() are
 * package-visible for other tests.
 */
package com.wireguard.mega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import com.wireguard.android.Application;
import com.wireguard.android.R;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.mega.activity.*;
import com.wireguard.mega.util.*;
import com.wireguard.stub.StubServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /**
     * One day and one hour in milliseconds.
     */
    private static final long DAY = 86_400_000L, HOUR = 3_600_000L;
    /**
     * The account map is edited directly to change what the server will answer.
     */
    private final StubServer stub = StubServer.ensureStarted();

    @Before
    public void setUp() {
        Phone.reset();
        ShadowVpnService.setPrepareResult(null);   // the user allowed this app's VPN before
    }

    @Test
    public void showsTheAccountAndRefreshesItByTheExpiryRules() throws Exception {
        String email = "MenuActivityTest.refresh@test.example";
        MenuActivity m = menu(Phone.signIn(email, 4 * DAY + HOUR));
        // 4 days and 1 hour left shows "4 days" with the hint icon hidden.
        assertEquals("4 days", Phone.text(m, R.id.tv_days));
        assertEquals(DateTimeUtil.formatDateSec(stub.accounts.get(email).expiration / 1000), Phone.text(m, R.id.tv_date));
        assertEquals(View.INVISIBLE, m.findViewById(R.id.ivHint).getVisibility());
        // Each remaining time is truncated toward zero: 3 days 23 hours shows "3 days", 30.5 hours
        // shows "30 hours", -20.5 hours shows "-20 hours" and -5 days 1 hour shows "-5 days"; the
        // hint is visible in each case.
        long[] left = {3 * DAY + 23 * HOUR, 30 * HOUR + HOUR / 2, -(20 * HOUR + HOUR / 2), -(5 * DAY + HOUR)};
        String[] shown = {"3 days", "30 hours", "-20 hours", "-5 days"};
        for (int i = 0; i < left.length; i++) {
            // Set relative to now, so the time the test takes only shaves off milliseconds.
            stub.accounts.get(email).expiration = System.currentTimeMillis() + left[i];   // changed on the server
            assertEquals(m.getString(R.string.pop_msg_refreshed), shadowOf(refresh(m)).getMessage().toString());
            assertEquals(shown[i], Phone.text(m, R.id.tv_days));
            assertEquals(View.VISIBLE, m.findViewById(R.id.ivHint).getVisibility());
        }
        assertEquals(DateTimeUtil.formatDateSec(stub.accounts.get(email).expiration / 1000), Phone.text(m, R.id.tv_date));
        // With the account gone the refresh fails, and the dialog shows the load-failed text.
        stub.accounts.remove(email);   // the server no longer knows this device: no refresh to report
        assertEquals(m.getString(R.string.toast_load_data_failed), shadowOf(refresh(m)).getMessage().toString());
    }

    @Test
    public void itemsOpenTheirScreens() throws Exception {
        MenuActivity m = menu(Phone.signIn("MenuActivityTest.items@test.example", 10 * DAY));
        ListView list = m.findViewById(R.id.lvMenu);
        Class<?>[] opens = {SubsActivity.class, CouponActivity.class, ProfileActivity.class};
        // Rows 0 to 2 each start the screen at the same index in opens.
        for (int i = 0; i < 3; i++) {
            list.performItemClick(row(list, i), i, i);
            assertEquals(opens[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }
        // Row 3 opens this package's store listing through ACTION_VIEW.
        list.performItemClick(row(list, 3), 3, 3);
        Intent store = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + m.getPackageName(), store.getDataString());
    }

    @Test
    public void logoutClearsEverythingAndCloses() throws Exception {
        ConnectActivity c = Phone.signIn("MenuActivityTest.logout@test.example", 10 * DAY);
        String router = Phone.text(c, R.id.tvRouter);
        // Connecting brings the signed-in router's tunnel up, so logout has a running tunnel to
        // tear down.
        Phone.touch(c.findViewById(R.id.ivConnect));
        Phone.waitFor(() -> Application.Companion.getTunnelManager().getTunnel(router).getState() == Tunnel.State.UP);
        MenuActivity m = menu(c);
        ListView list = m.findViewById(R.id.lvMenu);
        assertEquals(m.getString(R.string.menu_item_logout), ((TextView) row(list, 4).findViewById(R.id.tvValue)).getText().toString());
        // Row 4 is logout, and clicking it asks for confirmation first.
        list.performItemClick(row(list, 4), 4, 4);
        AlertDialog d = Phone.dialog();
        assertEquals(m.getString(R.string.pop_msg_logout), shadowOf(d).getMessage().toString());
        Phone.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        // The menu finishes at once; tunnel removal finishes later, hence the wait for the toast.
        assertTrue(m.isFinishing());
        // Three tunnels deleted, matching Germany, Japan and Canada checked below.
        Phone.waitFor(() -> "Deleted 3 tunnels".equals(ShadowToast.getTextOfLatestToast()));
        for (String country : new String[]{"Germany", "Japan", "Canada"})
            assertThrows(RuntimeException.class, () -> Application.Companion.getTunnelManager().getTunnel(country));
        assertTrue(Application.Companion.getBackend().getRunningTunnelNames().isEmpty());
        // Logout writes empty values and zero instead of removing the keys, since the "?" and -1
        // defaults do not come back.
        assertEquals("", JPreferenceUtil.getString(m, "email", "?"));
        assertEquals("", JPreferenceUtil.getString(m, "keyJson", "?"));
        assertEquals(0, JPreferenceUtil.getInt(m, "min", -1));
    }

    /** The menu icon on the connect screen opens the menu. */
    static MenuActivity menu(ConnectActivity c) {
        Phone.touch(c.findViewById(R.id.ivMenu));
        // Builds the menu from the intent the connect screen started.
        return Robolectric.buildActivity(MenuActivity.class, shadowOf(c).getNextStartedActivity()).setup().get();
    }

    /** Taps the logo (the account is asked for again) and closes the note that follows. */
    static AlertDialog refresh(MenuActivity m) {
        Phone.tap(m.findViewById(R.id.ivLogo));
        AlertDialog d = Phone.dialog();
        // Confirming closes the note, so the next refresh finds a new dialog.
        Phone.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        return d;
    }

    /** The list's row at this position, scrolled into view as a finger would. */
    private static View row(ListView list, int position) {
        // setSelection scrolls only after layout, so wait until the row is visible; children are
        // indexed from the first visible row, so position 4 with row 2 first on screen is child 2.
        list.setSelection(position);
        Phone.waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
