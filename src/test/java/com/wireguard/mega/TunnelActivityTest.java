/*
 * Signs in through AutoActivity and ConnectActivity, connects the current router, and then opens
 * TunnelActivity twice. The first time it is closed with no choice, and the tunnel and status stay
 * as they were. The second time another router is picked and the ping times are refreshed, and
 * closing hands the choice back. The test then checks that the old tunnel was down before the new
 * one came up, that ConnectActivity shows the new router, and that the stub account has only the
 * new endpoint enabled. It expects three routers in the order Germany, Japan, Canada.
 */
package com.wireguard.mega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import androidx.databinding.Observable;

import com.wireguard.android.Application;
import com.wireguard.android.R;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.android.model.ObservableTunnel;
import com.wireguard.mega.activity.*;
import com.wireguard.mega.config.Constant;
import com.wireguard.mega.model.UserKey;
import com.wireguard.stub.StubServer;

import java.util.Set;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class TunnelActivityTest {
    @Test
    public void choosesAnotherRouterAndSwitchesToIt() throws Exception {
        Phone.reset();
        StubServer stub = StubServer.ensureStarted();
        ShadowVpnService.setPrepareResult(null);   // the user allowed this app's VPN before
        String email = "TunnelActivityTest.switch@test.example";
        ConnectActivity c = signIn(email);
        // The router shown at sign-in is whichever one ConnectActivity chose, and the rest of the
        // test works for any of the three.
        String old = Phone.text(c, R.id.tvRouter);
        Phone.touch(c.findViewById(R.id.ivConnect));
        Phone.waitFor(() -> tunnel(old).getState() == Tunnel.State.UP);
        String[] countries = {"Germany", "Japan", "Canada"};

        MenuActivityTest.refresh(MenuActivityTest.menu(c));   // the menu's refresh rebuilds the routers
        Phone.touch(c.findViewById(R.id.llRight));
        Intent first = shadowOf(c).getNextStartedActivity();
        TunnelActivity f = Robolectric.buildActivity(TunnelActivity.class, first).setup().get();
        // indexOf gives the current router's row as the ticked one; for example, Japan is row 1.
        assertTicked(f.findViewById(R.id.lvTunnels), java.util.Arrays.asList(countries).indexOf(old));
        // The status is read before the list closes, so the check after receiveResult can show
        // that it did not change.
        String status = Phone.text(c, R.id.tvStatus);
        Phone.touch(f.findViewById(R.id.ivBack));   // closed without a tap: nothing changes
        shadowOf(c).receiveResult(first, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        assertEquals(status, Phone.text(c, R.id.tvStatus));   // no "[1/2] disconnecting"
        assertEquals(Tunnel.State.UP, tunnel(old).getState());

        Phone.touch(c.findViewById(R.id.llRight));
        Intent open = shadowOf(c).getNextStartedActivity();
        TunnelActivity t = Robolectric.buildActivity(TunnelActivity.class, open).setup().get();
        ListView list = t.findViewById(R.id.lvTunnels);
        // getChildCount counts only laid-out rows, so all three must fit on the screen.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(countries[i], Phone.text(list.getChildAt(i), R.id.tvRouter));
            ImageView flag = list.getChildAt(i).findViewById(R.id.ivFlag);
            // A flag can be set after layout, so the test waits for each row's drawable.
            Phone.waitFor(() -> flag.getDrawable() != null);
        }
        // Picks a row other than the current one: 2 (Canada) when Japan is current, otherwise 1
        // (Japan).
        int pick = old.equals("Japan") ? 2 : 1;
        String next = countries[pick];
        Phone.tap(list.getChildAt(pick));
        assertTicked(list, pick);

        // nanoTime measures real time, since the pings are real and not driven by the looper's
        // clock.
        long start = System.nanoTime();
        Phone.tap(t.findViewById(R.id.btRefresh));   // pings each router's endpoint host
        // Every row's time must read like "35ms" before the test goes on.
        Phone.waitFor(() -> { for (int i = 0; i < 3; i++) if (!Phone.text(list.getChildAt(i), R.id.tvTime).matches("\\d+ms")) return false; return true; });
        assertTrue("four replies a second apart from each of three hosts", System.nanoTime() - start > 8_000_000_000L);
        assertEquals(View.INVISIBLE, list.getChildAt(pick).findViewById(R.id.tvTime).getVisibility());   // shown only for a router that failed

        // A one-element array lets the callback write the value; it keeps the old tunnel's state
        // at the first change that finds the new tunnel UP, and later calls leave it alone.
        Tunnel.State[] oldWhenNewUp = new Tunnel.State[1];
        tunnel(next).addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override public void onPropertyChanged(Observable sender, int id) {
                if (tunnel(next).getState() == Tunnel.State.UP && oldWhenNewUp[0] == null) oldWhenNewUp[0] = tunnel(old).getState();
            }
        });
        Phone.touch(t.findViewById(R.id.ivBack));
        assertTrue(t.isFinishing());
        // Hands the picked router to ConnectActivity, which then switches tunnels.
        shadowOf(c).receiveResult(open, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        Phone.waitFor(() -> tunnel(next).getState() == Tunnel.State.UP);
        // DOWN here means the old tunnel was already down when the new one came up, not merely by
        // the end.
        assertEquals(Tunnel.State.DOWN, oldWhenNewUp[0]);
        assertEquals(next, Phone.text(c, R.id.tvRouter));
        Set<String> enabled = stub.accounts.get(email).enabled;
        // The stub's enabled set can lag behind the tunnel state, so the test waits for exactly
        // one entry.
        Phone.waitFor(() -> enabled.size() == 1);
        assertEquals(Constant.getKeyData(next).getPeer().getEndpoint(), enabled.iterator().next());
    }

    /** Signs up on the stub with this device's id; AutoActivity then signs in by it and starts ConnectActivity. */
    private static ConnectActivity signIn(String email) throws Exception {
        // Binds the account to this device's id, which AutoActivity signs in by.
        Phone.account(email, "Secret123");
        Intent next = Phone.next(Robolectric.buildActivity(AutoActivity.class).setup().get());
        // Keeps the key object AutoActivity left, so the wait below can detect a replacement by
        // reference.
        UserKey first = Constant.userKey;
        ConnectActivity c = Robolectric.buildActivity(ConnectActivity.class, next).setup().get();
        Phone.waitFor(() -> Constant.userKey != first);   // its own refresh of the account has landed
        return c;
    }

    /** Only this row shows the ticked box. */
    private static void assertTicked(ListView list, int row) {
        // createdFromResId names the resource each drawable came from: the pressed box for the
        // chosen row and the plain box for the others.
        for (int i = 0; i < 3; i++)
            assertEquals(i == row ? R.drawable.rectangle_check_press : R.drawable.rectangle_check,
                    shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.ivSelect)).getDrawable()).getCreatedFromResId());
    }

    private static ObservableTunnel tunnel(String name) {
        return Application.Companion.getTunnelManager().getTunnel(name);
    }
}
