/*
 * Tests CheckUtil's e-mail and password rules, including null and empty input. The device id from
 * UdidUtil is 36 characters, so it also passes the password rule.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wireguard.mega.util.CheckUtil;
import com.wireguard.mega.util.UdidUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric for android.util.Patterns, which the e-mail rule uses. */
@RunWith(RobolectricTestRunner.class)
public class CheckUtilTest {
    @Test
    public void emailRule() {
        for (String ok : new String[]{"CheckUtilTest@example.com", "CheckUtilTest.first+tag@mail.example.co"})
            assertTrue(ok, CheckUtil.isValidEmail(ok));
        // Each rejected value breaks one part of the address form: null, empty, no @, no domain,
        // no local part, or a space.
        for (String bad : new String[]{null, "", "CheckUtilTest", "CheckUtilTest@", "@example.com", "Check UtilTest@example.com"})
            assertFalse(bad, CheckUtil.isValidEmail(bad));
    }

    @Test
    public void passwordRuleLetsTheDeviceIdPass() {
        assertFalse(CheckUtil.isValidPassword(null));
        // The limit is exactly 6: five characters fail and six pass.
        assertFalse(CheckUtil.isValidPassword("12345"));
        assertTrue(CheckUtil.isValidPassword("123456"));
        String udid = UdidUtil.getUniqueIdentifier(RuntimeEnvironment.getApplication());
        // The id's length is asserted first, so a change in its format shows up here rather than
        // as a puzzling password failure.
        assertEquals(36, udid.length());
        assertTrue(CheckUtil.isValidPassword(udid));
    }
}
