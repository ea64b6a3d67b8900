/*
 * Checks that a KeyData, once update() has built its config text, reads back through the WireGuard
 * Config parser field for field, and that Constant.initData turns a saved UserKey JSON into one
 * tunnel per parseable key and saves the expiry. key() gives every KeyData the same interface
 * address, port, DNS and allowed IPs, varying only country and endpoint, so a failure points at
 * those two. parse() must call update() before getConfig(), since the parsed text is the config
 * that update() writes.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.gson.Gson;
import com.wireguard.android.Application;
import com.wireguard.android.model.TunnelManager;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;
import com.wireguard.config.Peer;
import com.wireguard.crypto.KeyPair;
import com.wireguard.mega.config.Constant;
import com.wireguard.mega.model.KeyData;
import com.wireguard.mega.model.KeyIface;
import com.wireguard.mega.model.KeyPeer;
import com.wireguard.mega.model.UserKey;
import com.wireguard.mega.util.JPreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.NoSuchElementException;

/** Job 16: KeyData.update() writes a config that Config.parse reads back, as Constant.initData relies on. */
@RunWith(RobolectricTestRunner.class)
public class KeyDataTest {
    /**
     * The interface gets own's private key and the peer gets the router's public key, so the two
     * key pairs can be told apart after parsing.
     */
    private static KeyData key(String country, String endpoint, KeyPair own, KeyPair router) {
        return new KeyData(1, "wg-1", "R1", new KeyIface("10.66.0.1/32", 51820, own.getPrivateKey().toBase64(), "1.1.1.1"),
                new KeyPeer(router.getPublicKey().toBase64(), "0.0.0.0/0", endpoint), country, "");
    }

    private static Config parse(KeyData kd) throws Exception {
        kd.update();
        // The config text is parsed as UTF-8 bytes, as if read from a file.
        return Config.parse(new ByteArrayInputStream(kd.getConfig().getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void updateWritesAConfigThatParsesBack() throws Exception {
        KeyPair own = new KeyPair(), router = new KeyPair();
        Config c = parse(key("Germany", "127.0.0.2:51820", own, router));
        assertEquals("[10.66.0.1/32]", c.getInterface().getAddresses().toString());
        assertEquals(51820, (int) c.getInterface().getListenPort().get());
        assertEquals("1.1.1.1", c.getInterface().getDnsServers().iterator().next().getHostAddress());
        // Only the private key is written; the parsed pair derives its public key from it, so
        // matching public keys shows the private key survived.
        assertEquals(own.getPublicKey(), c.getInterface().getKeyPair().getPublicKey());
        Peer p = c.getPeers().get(0);
        assertEquals(router.getPublicKey(), p.getPublicKey());
        assertEquals("127.0.0.2:51820", p.getEndpoint().get().toString());
        assertEquals("[0.0.0.0/0]", p.getAllowedIps().toString());
        // A key without an endpoint is written as "null", which the parser refuses.
        assertThrows(BadConfigException.class, () -> parse(key("Japan", null, own, router)));
    }

    @Test
    public void initDataMakesATunnelPerGoodKeyAndSavesTheExpiry() {
        Phone.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        KeyPair own = new KeyPair(), router = new KeyPair();
        // Expiry in milliseconds; initData saves it as int seconds, 1_900_000_000_000 / 1000 =
        // 1_900_000_000, below Integer.MAX_VALUE.
        long exp = 1_900_000_000_000L;
        // Japan's null endpoint makes its config unparsable, so it must be skipped while Germany
        // and Canada still become tunnels.
        UserKey uk = new UserKey(Arrays.asList(key("Germany", "127.0.0.2:51820", own, router),
                key("Japan", null, own, router), key("Canada", "127.0.0.4:51820", own, router)), exp, "tok");
        // initData reads the keys from this preference, so it has to be saved first.
        JPreferenceUtil.saveString(ctx, Constant.Preference.keyJson, new Gson().toJson(uk));
        Constant.initData(ctx);
        assertEquals(1_900_000_000, JPreferenceUtil.getInt(ctx, "expire", -1));
        TunnelManager tm = Application.Companion.getTunnelManager();
        assertEquals("Germany", tm.getTunnel("Germany").getName());
        assertEquals("Canada", tm.getTunnel("Canada").getName());
        // The skipped key leaves no tunnel, and looking it up throws.
        assertThrows(NoSuchElementException.class, () -> tm.getTunnel("Japan"));
    }
}
