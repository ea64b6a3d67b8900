/*
 * Sends four requests through OkHttpUtil to StubServer and checks which of its three callbacks
 * each reaches, and that the callback runs on the main thread. Each request gets its own Seen,
 * which records the callback, its text and its thread; await() waits for a callback and then
 * asserts the thread. All four requests are sent before any await, so they are in flight together.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.wireguard.mega.util.OkHttpUtil;
import com.wireguard.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: OkHttpUtil splits answers into success / fail / error, each delivered on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpUtilTest {
    @Before
    public void newStart() {
        Phone.reset();
    }

    /** Records which callback came, with what, and whether it came on the main thread. */
    private static class Seen implements OkHttpUtil.HttpCallback {
        /**
         * which stays null until a callback arrives, which is what await() waits on.
         */
        String which, text;
        boolean onMain;

        private void got(String w, String t) {
            which = w;
            text = t;
            // Compares the calling thread with the main looper's thread.
            onMain = Thread.currentThread() == Looper.getMainLooper().getThread();
        }

        public void onSuccess(String r) { got("success", r); }
        public void onFail(String r) { got("fail", r); }
        public void onError(String e) { got("error", e); }

        Seen await() {
            Phone.waitFor(() -> which != null);
            assertTrue(onMain);
            return this;
        }
    }

    @Test
    public void answersGoToSuccessFailOrError() {
        StubServer.ensureStarted();
        Seen ok = new Seen(), refused = new Seen(), closed = new Seen(), unknown = new Seen();
        OkHttpUtil.sendGetRequest("https://api.ipify.org/", ok);
        // The server answers this unknown account with a refusal and a message body, which goes to
        // onFail.
        OkHttpUtil.sendPostRequest("https://node1.vpn.example:8443/redddssl/redirect/signin",
                "{\"email\":\"OkHttpUtilTest.nobody@example.com\",\"password\":\"x\"}", refused);
        // Nothing answers on port 1, so the connection fails and onError is called rather than
        // onFail.
        OkHttpUtil.sendGetRequest("https://api.ipify.org:1/", closed);
        // A host that cannot be resolved also ends in onError.
        OkHttpUtil.sendGetRequest("https://unmapped.invalid/", unknown);
        assertEquals("success", ok.await().which);
        assertEquals("127.0.0.1", ok.text);
        assertEquals("fail", refused.await().which);
        // The refusal's body is passed to onFail unchanged.
        assertEquals("{\"message\":\"No account for OkHttpUtilTest.nobody@example.com\"}", refused.text);
        assertEquals("error", closed.await().which);
        assertEquals("error", unknown.await().which);
    }
}
