/*
 * Tests how Domain.reset moves the saved host from node1 to node2 and then to jump. After that it
 * stays on the last host, and hasReset reports the end. resetTo checks the saved "domain"
 * preference, the sign-in URL built from it and hasReset after each step.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.wireguard.mega.config.Domain;
import com.wireguard.mega.util.JPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DomainTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private void resetTo(String host, boolean last) {
        Domain.reset(ctx);
        assertEquals(host, JPreferenceUtil.getString(ctx, "domain", ""));
        // Every endpoint is https on port 8443 under the same path prefix, with the host taken
        // from the saved preference.
        assertEquals("https://" + host + ":8443/redddssl/redirect/signin", Domain.signIn(ctx));
        assertEquals(last, Domain.hasReset());
    }

    @Test
    public void resetFailsOverThroughTheThreeDomains() {
        Phone.reset();
        assertEquals("https://node1.vpn.example:8443/redddssl/redirect/signAuto", Domain.signAuto(ctx));
        resetTo("node2.vpn.example", false);
        resetTo("jump.vpn.example", false);
        resetTo("jump.vpn.example", true);
        // A new start keeps the saved domain: from the last one, the next reset reports the end.
        Phone.reset();
        assertFalse(Domain.hasReset());
        // After the restart, URLs still use the saved last host, not the first one.
        assertEquals("https://jump.vpn.example:8443/redddssl/redirect/privacy", Domain.privacy(ctx));
        resetTo("jump.vpn.example", true);
    }
}
