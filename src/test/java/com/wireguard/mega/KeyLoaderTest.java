/*
 * End-to-end tests of the hidden key loader: quick taps on the welcome title open MainActivity,
 * whose email and password fields and load view fetch keys from StubServer and turn them into
 * tunnels. Each test first creates its account with signUp(), all sharing the password PW, and
 * load() fills both fields and taps the view that starts loading. Success is checked in the tunnel
 * manager, the selected tunnel, the detail fragment and the saved preferences; refusals are
 * checked by toasts and by the selection and expiry staying untouched.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wireguard.android.Application;
import com.wireguard.android.R;
import com.wireguard.android.activity.MainActivity;
import com.wireguard.android.fragment.TunnelDetailFragment;
import com.wireguard.android.model.ObservableTunnel;
import com.wireguard.mega.activity.WelcomeActivity;
import com.wireguard.mega.util.JPreferenceUtil;
import com.wireguard.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Job 13: the key loader, opened by quick taps on the welcome title. */
@RunWith(RobolectricTestRunner.class)
public class KeyLoaderTest {
    /**
     * One password for sign-up and loading; the refusal test passes another value to get a wrong
     * login.
     */
    private static final String PW = "portal-pw-1";

    @Test
    public void quickTapsOpenLoaderAndPortalKeysBecomeTunnels() throws Exception {
        Phone.reset();
        StubServer stub = StubServer.ensureStarted();
        String email = "KeyLoaderTest.keys@example.com";
        signUp(email);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View title = welcome.findViewById(R.id.tvLogin);
        // Ten quick taps start nothing yet.
        for (int i = 0; i < 10; i++) Phone.tap(title);
        assertNull(shadowOf(welcome).getNextStartedActivity());
        // The eleventh quick tap starts MainActivity.
        Phone.tap(title);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent the welcome screen started, so MainActivity gets whatever that
        // intent carried.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // A tunnel selected before loading, so the wait below can tell when the loaded keys
        // replace it.
        ObservableTunnel home = Application.Companion.getTunnelManager().generate("Home", null);
        main.setSelectedTunnel(home);   // a tunnel already chosen does not stop the keys loading
        load(main, email, PW);
        // Loading finishes asynchronously; wait until the selection has moved off Home.
        Phone.waitFor(() -> main.getSelectedTunnel() != home);
        assertEquals("Canada", main.getSelectedTunnel().getName());
        for (String name : new String[]{"Germany", "Japan", "Canada"})
            assertEquals(name, Application.Companion.getTunnelManager().getTunnel(name).getName());
        // Runs pending main-thread work so the detail fragment for the new selection is attached
        // before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        View detail = main.findViewById(R.id.detail_container);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.detail_container) instanceof TunnelDetailFragment);
        assertEquals("Canada", ((TextView) detail.findViewById(R.id.tunnel_name_text)).getText().toString());
        assertEquals("127.0.0.4:51820", ((TextView) detail.findViewById(R.id.endpoint_text)).getText().toString());
        // The expiry is saved as int seconds: the server's millisecond expiration divided by 1000.
        assertEquals((int) (stub.accounts.get(email).expiration / 1000), JPreferenceUtil.getInt(main, "expire", -1));
        assertEquals(email, JPreferenceUtil.getString(main, "email", ""));

        // The load menu item opens the portal page through ACTION_VIEW instead of another
        // activity.
        shadowOf(main).clickMenuItem(R.id.menu_action_load);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://app.vpn-portal.example/", page.getDataString());
    }

    @Test
    public void slowTapResetsTheCount() throws InterruptedException {
        Phone.reset();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View title = welcome.findViewById(R.id.tvLogin);
        // Six quick taps, a pause, then six more: twelve taps, more than the eleven that opened
        // the loader above, yet nothing starts because the gap resets the count.
        for (int i = 0; i < 6; i++) Phone.tap(title);
        Thread.sleep(250); // the title measures the gap with System.currentTimeMillis(), the wall clock
        for (int i = 0; i < 6; i++) Phone.tap(title);
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void loaderRefusesMissingOrBadInputAndWrongPortalLogin() throws Exception {
        Phone.reset();
        StubServer stub = StubServer.ensureStarted();
        String email = "KeyLoaderTest.refused@example.com";
        signUp(email);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty email is refused before any request is made.
        load(main, "", PW);
        assertEquals("Email and Password required", ShadowToast.getTextOfLatestToast());
        load(main, "not-an-email", PW);
        assertEquals("Valid Email address required", ShadowToast.getTextOfLatestToast());
        // The portal checks the account's password; a refusal loads nothing and saves nothing.
        load(main, email, stub.accounts.get(email).udid);
        // The portal's answer arrives asynchronously; wait for the error toast.
        Phone.waitFor(() -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(main.getSelectedTunnel());
        // -1 is the default, so no expiry was written.
        assertEquals(-1, JPreferenceUtil.getInt(main, "expire", -1));
    }

    private static void load(MainActivity main, String email, String pw) {
        ((EditText) main.findViewById(R.id.interface_email_text)).setText(email);
        ((EditText) main.findViewById(R.id.interface_password_text)).setText(pw);
        // Tapping this view starts the load, whatever its id suggests.
        Phone.tap(main.findViewById(R.id.set_excluded_applications));
    }

    /** Creates the account on the stub's account server, as the app's sign-up does. */
    private static void signUp(String email) throws Exception {
        // The device uuid is built from the email, so each test account gets its own device.
        String body = "{\"email\":\"" + email + "\",\"password\":\"" + PW + "\",\"name\":\"n\",\"uuid\":\"" + email + "-device\"}";
        Request r = new Request.Builder().url("https://node1.vpn.example:8443/redddssl/redirect/signup")
                .post(RequestBody.create(body, MediaType.get("application/json"))).build();
        // execute() blocks, so the account exists before the test goes on; try-with-resources
        // closes the response.
        try (Response res = new OkHttpClient().newCall(r).execute()) {
            assertTrue(res.isSuccessful());
        }
    }
}
