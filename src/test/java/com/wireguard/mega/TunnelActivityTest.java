package com.wireguard.mega;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import androidx.databinding.Observable;

import com.google.gson.Gson;
import com.wireguard.android.Application;
import com.wireguard.android.R;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.android.model.ObservableTunnel;
import com.wireguard.mega.activity.*;
import com.wireguard.mega.config.Constant;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.model.UserKey;
import com.wireguard.mega.redirect.vo.SignUpVo;
import com.wireguard.mega.util.UdidUtil;
import com.wireguard.stub.StubServer;

import java.util.Set;

import okhttp3.*;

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
        String old = text(c.findViewById(R.id.tvRouter));
        touch(c.findViewById(R.id.ivConnect));
        Phone.waitFor(() -> tunnel(old).getState() == Tunnel.State.UP);

        touch(c.findViewById(R.id.llRight));
        Intent open = shadowOf(c).getNextStartedActivity();
        TunnelActivity t = Robolectric.buildActivity(TunnelActivity.class, open).setup().get();
        ListView list = t.findViewById(R.id.lvTunnels);
        String[] countries = {"Germany", "Japan", "Canada"};
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(countries[i], text(list.getChildAt(i).findViewById(R.id.tvRouter)));
            ImageView flag = list.getChildAt(i).findViewById(R.id.ivFlag);
            Phone.waitFor(() -> flag.getDrawable() != null);
        }
        int pick = old.equals("Japan") ? 2 : 1;
        String next = countries[pick];
        Phone.tap(list.getChildAt(pick));
        for (int i = 0; i < 3; i++)
            assertEquals(i == pick ? R.drawable.rectangle_check_press : R.drawable.rectangle_check,
                    shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.ivSelect)).getDrawable()).getCreatedFromResId());

        long start = System.nanoTime();
        Phone.tap(t.findViewById(R.id.btRefresh));   // pings each router's endpoint host
        Phone.waitFor(() -> { for (int i = 0; i < 3; i++) if (!time(list, i).matches("\\d+ms")) return false; return true; });
        assertTrue("four replies a second apart from each of three hosts", System.nanoTime() - start > 8_000_000_000L);
        assertEquals(View.INVISIBLE, list.getChildAt(pick).findViewById(R.id.tvTime).getVisibility());   // shown only for a router that failed

        Tunnel.State[] oldWhenNewUp = new Tunnel.State[1];
        tunnel(next).addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override public void onPropertyChanged(Observable sender, int id) {
                if (tunnel(next).getState() == Tunnel.State.UP && oldWhenNewUp[0] == null) oldWhenNewUp[0] = tunnel(old).getState();
            }
        });
        touch(t.findViewById(R.id.ivBack));
        assertTrue(t.isFinishing());
        shadowOf(c).receiveResult(open, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        Phone.waitFor(() -> tunnel(next).getState() == Tunnel.State.UP);
        assertEquals(Tunnel.State.DOWN, oldWhenNewUp[0]);
        assertEquals(next, text(c.findViewById(R.id.tvRouter)));
        Set<String> enabled = stub.accounts.get(email).enabled;
        Phone.waitFor(() -> enabled.size() == 1);
        assertEquals(Constant.getKeyData(next).getPeer().getEndpoint(), enabled.iterator().next());
    }

    /** Signs up on the stub with this device's id; AutoActivity then signs in by it and starts ConnectActivity. */
    private static ConnectActivity signIn(String email) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String body = new Gson().toJson(new SignUpVo(ctx, email, "Secret123", "Tester", UdidUtil.getUniqueIdentifier(ctx)));
        new OkHttpClient().newCall(new Request.Builder().url(Domain.signUp(ctx))
                .post(RequestBody.create(body, MediaType.get("application/json"))).build()).execute().close();
        Activity auto = Robolectric.buildActivity(AutoActivity.class).setup().get();
        Intent[] next = new Intent[1];
        Phone.waitFor(() -> (next[0] = shadowOf(auto).getNextStartedActivity()) != null);
        UserKey first = Constant.userKey;
        ConnectActivity c = Robolectric.buildActivity(ConnectActivity.class, next[0]).setup().get();
        Phone.waitFor(() -> Constant.userKey != first);   // its own refresh of the account has landed
        return c;
    }

    private static ObservableTunnel tunnel(String name) {
        return Application.Companion.getTunnelManager().getTunnel(name);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String time(ListView list, int row) {
        return text(list.getChildAt(row).findViewById(R.id.tvTime));
    }

    /** A finger on a view that reacts to touch, not to clicks. */
    private static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
