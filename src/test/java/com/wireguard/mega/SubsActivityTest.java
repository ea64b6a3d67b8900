/*
 * Drives SubsActivity through its billing paths against the stub server. With no store app, a
 * prompt offers either the coupon screen or a billing attempt. Billing is unavailable, and the
 * retry path brings up the Germany tunnel (a hard build) and enables its endpoint on the stub
 * account. The tests check that leaving the screen takes that tunnel down and clears
 * Global.hasHardBuilt, while a tunnel the user raised stays up. Each test signs up and saves a
 * sign-in with signIn, then open saves the router name and builds the screen.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.gson.Gson;
import com.wireguard.android.Application;
import com.wireguard.android.R;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.android.model.ObservableTunnel;
import com.wireguard.mega.activity.CouponActivity;
import com.wireguard.mega.activity.SubsActivity;
import com.wireguard.mega.config.Constant;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.config.Global;
import com.wireguard.mega.redirect.vo.SignInVo;
import com.wireguard.mega.redirect.vo.SignUpVo;
import com.wireguard.mega.util.JPreferenceUtil;
import com.wireguard.stub.StubServer;

import java.io.IOException;
import java.time.Duration;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SubsActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private StubServer stub;

    /**
     * Runs before each test so that static state left by an earlier test in the same class loader
     * is cleared.
     */
    @Before
    public void start() {
        Phone.reset();
        stub = StubServer.ensureStarted();
        ShadowVpnService.setPrepareResult(null); // the user allowed this app's VPN before
    }

    @Test
    public void noStoreBillingUnavailableThenHardBuildTakenDownOnBack() throws Exception {
        String email = "SubsActivityTest.build@mail.example";
        signIn(ctx, email);
        ActivityController<SubsActivity> c = open();
        AlertDialog d = Phone.dialog();
        assertEquals(ctx.getString(R.string.pop_msg_no_play_store), shadowOf(d).getMessage());
        Phone.tap(d.getButton(AlertDialog.BUTTON_NEGATIVE)); // cancel: billing anyway
        // Waits until a dialog other than the tapped prompt becomes the latest, so the prompt is
        // not read twice.
        AlertDialog billing = next(d);
        assertEquals(ctx.getString(R.string.pop_msg_subs_buy_unavailable), shadowOf(billing).getMessage());
        Phone.tap(billing.getButton(AlertDialog.BUTTON_POSITIVE)); // its "Cancel"
        Phone.touch(c.get().findViewById(R.id.tvSubs)); // no offer chosen
        // The tunnel named by the "name" preference that open saved, Germany here, is the one the
        // hard build brings up.
        ObservableTunnel t = Application.Companion.getTunnelManager().getTunnel("Germany");
        Phone.waitFor(() -> t.getState() == Tunnel.State.UP);
        // The stub records the endpoints each account has enabled, and one entry shows that only
        // this router's endpoint was enabled.
        assertEquals(Set.of("127.0.0.2:51820"), stub.accounts.get(email).enabled);
        // Each poll moves the looper's clock on by one second so the delayed retry can fire; the
        // check passes once the latest dialog is no longer the old one.
        Phone.waitFor(() -> { // a second later billing is tried again, the tunnel being up
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowDialog.getLatestDialog() != billing;
        });
        c.get().getOnBackPressedDispatcher().onBackPressed(); // the phone's Back key: stop and destroy together
        c.pause().stop().destroy();
        // The stub's enabled set must empty first, and only then are the tunnel state and the
        // hard-build flag checked.
        Phone.waitFor(() -> stub.accounts.get(email).enabled.isEmpty());
        assertEquals(Tunnel.State.DOWN, t.getState());
        assertFalse(Global.hasHardBuilt);
        // Brings the tunnel up through the backend, outside SubsActivity, so the next visit has no
        // hard build of its own.
        Application.Companion.getBackend().setState(t, Tunnel.State.UP, null); // the user's own connection
        SubsActivity again = open().get();
        Phone.touch(again.findViewById(R.id.ivBack)); // the next visit's back arrow
        assertTrue(again.isFinishing());
        // The back arrow leaves a tunnel that this screen did not build in the state it was in.
        assertEquals(Tunnel.State.UP, t.getState());
    }

    @Test
    public void noStoreOkOpensCouponScreenAndSupportLink() throws Exception {
        signIn(ctx, "SubsActivityTest.ok@mail.example");
        ActivityController<SubsActivity> c = open();
        JPreferenceUtil.saveString(ctx, "url2", stub.data.getAsJsonObject("links").get("url2").getAsString()); // as getlink saves it
        Phone.tap(Phone.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowActivity a = shadowOf(c.get());
        Intent link = a.getNextStartedActivity(); // the latest first
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // This literal must match the stub's links.url2, which was saved just above.
        assertEquals("https://vpn-support.example/", link.getDataString());
        assertEquals(CouponActivity.class.getName(), a.getNextStartedActivity().getComponent().getClassName());
        // Choosing the coupon route also finishes the subscription screen.
        assertTrue(c.get().isFinishing());
    }

    /** With a store, billing starts at once; a retry while the user's own tunnel is up builds nothing and closing leaves it up. */
    @Test
    public void storeFoundGoesToBillingAndOwnTunnelStaysUp() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Registering a package under this name is enough for Robolectric's package manager to
        // report the store as installed.
        shadowOf(ctx.getPackageManager()).installPackage(store);
        String email = "SubsActivityTest.up@mail.example";
        signIn(ctx, email);
        ObservableTunnel t = Application.Companion.getTunnelManager().getTunnel("Germany");
        // The user's own tunnel is already up before the screen opens.
        Application.Companion.getBackend().setState(t, Tunnel.State.UP, null);
        ActivityController<SubsActivity> c = open();
        AlertDialog billing = Phone.dialog();
        assertEquals(ctx.getString(R.string.pop_msg_subs_buy_unavailable), shadowOf(billing).getMessage());
        Phone.tap(billing.getButton(AlertDialog.BUTTON_NEGATIVE)); // "Try again": hard build
        // Returns the billing dialog shown again; the empty enabled set checked below shows that
        // this retry enabled nothing.
        next(billing); // billing again, without a build
        // Only pause and stop are run, with no destroy, before the stub and the tunnel are
        // checked.
        c.pause().stop();
        assertTrue(stub.accounts.get(email).enabled.isEmpty());
        assertEquals(Tunnel.State.UP, t.getState());
    }

    /** The screen, with the Germany router chosen as ConnectActivity saves it. */
    private ActivityController<SubsActivity> open() {
        JPreferenceUtil.saveString(ctx, "name", "Germany");
        return Robolectric.buildActivity(SubsActivity.class).setup();
    }

    /**
     * Waits until the latest dialog is no longer the given one, then for a showing AlertDialog,
     * and returns it; showing the same dialog object again would not count.
     */
    static AlertDialog next(AlertDialog shown) {
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != shown);
        return Phone.dialog();
    }

    /**
     * A new account made through the stub's API (not bound to this device), then saved as AutoActivity
     * saves a sign-in: "email", "expire", "keyJson", the tunnels (Constant.initData), the login minute.
     */
    static void signIn(Context ctx, String email) throws Exception {
        Gson g = new Gson();
        // The e-mail is passed in place of the device id, unlike Phone.account, so the account is
        // not bound to this device.
        post(Domain.signUp(ctx), g.toJson(new SignUpVo(ctx, email, "secret123", "T", email)));
        // The "data" object from the sign-in answer is kept whole and saved as "keyJson" below.
        JSONObject data = new JSONObject(post(Domain.signIn(ctx), g.toJson(new SignInVo(ctx, email, "secret123")))).getJSONObject("data");
        JPreferenceUtil.saveString(ctx, "email", email);
        // Expiration is in milliseconds, and dividing by 1000 lets it fit an int as seconds; for
        // example, 1,700,000,000,000 ms becomes 1,700,000,000, which is below 2,147,483,647.
        JPreferenceUtil.saveInt(ctx, "expire", (int) (data.getLong("expiration") / 1000));
        JPreferenceUtil.saveString(ctx, "keyJson", data.toString());
        Constant.initData(ctx);
        // Minutes since the epoch; ProfileActivityTest multiplies this by 60 to get seconds back.
        JPreferenceUtil.saveInt(ctx, "min", (int) (System.currentTimeMillis() / 60000));
    }

    static String post(String url, String json) throws IOException {
        Request r = new Request.Builder().url(url).post(RequestBody.create(json, MediaType.get("application/json"))).build();
        // string() reads the whole body and closes it, and an answer that is not a success is
        // returned like any other.
        return new OkHttpClient().newCall(r).execute().body().string();
    }
}
