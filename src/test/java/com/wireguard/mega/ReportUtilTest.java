/*
 * Checks that opening SubsActivity with no store app and choosing to try billing anyway sends
 * three "reportop" requests to the stub for the signed-in e-mail. Each report is reduced to
 * "status data isError" and gathered in a sorted set, so the order of arrival does not matter.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;

import com.google.gson.JsonObject;
import com.wireguard.mega.activity.SubsActivity;
import com.wireguard.stub.StubServer;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportUtilTest {
    @Test
    public void subscriptionStepsArriveAsReports() throws Exception {
        Phone.reset();
        StubServer stub = StubServer.ensureStarted();
        Context ctx = RuntimeEnvironment.getApplication();
        String email = "ReportUtilTest@mail.example";
        SubsActivityTest.signIn(ctx, email);
        Robolectric.buildActivity(SubsActivity.class).setup();
        // The first dialog is the missing-store prompt, and its negative button goes on to
        // billing, which is unavailable here.
        Phone.tap(Phone.dialog().getButton(AlertDialog.BUTTON_NEGATIVE)); // no store: try billing anyway
        Set<String> want = Set.of("OP_SUBS_G NO_STORE 6", "OP_SUBS_G ENTER_PAGE 0", "OP_SUBS_G BILLING_NOT_OK 3");
        // Waits until at least three reports have arrived; if there are extra ones, the equality
        // check below still fails.
        Phone.waitFor(() -> reports(stub, email).size() >= want.size());
        assertEquals(new TreeSet<>(want), reports(stub, email));
    }

    /** The reportop requests the stub recorded for this e-mail: status, data, isError. */
    private static Set<String> reports(StubServer stub, String email) {
        Set<String> out = new TreeSet<>();
        // Holds the list's lock while reading it, because this runs inside the waitFor loop while
        // the stub may still be recording reports.
        synchronized (stub.reports) {
            for (JsonObject r : stub.reports)
                if (r.get("op").getAsString().equals("reportop") && r.get("email").getAsString().equals(email))
                    out.add(r.get("status").getAsString() + " " + r.get("data").getAsString() + " " + r.get("isError").getAsInt());
        }
        return out;
    }
}
