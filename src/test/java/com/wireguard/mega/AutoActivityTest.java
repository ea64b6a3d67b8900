/*
 * Checks that refusing the automatic sign-in leads to the welcome screen. With no account bound on
 * the stub, AutoActivity shows a dialog, and tapping its positive button must start
 * WelcomeActivity.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.wireguard.mega.activity.AutoActivity;
import com.wireguard.mega.activity.WelcomeActivity;
import com.wireguard.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AutoActivityTest {
    @Test
    public void refusedAutomaticSignInLeadsToWelcome() {
        Phone.reset();
        StubServer.ensureStarted();
        ActivityController<AutoActivity> c = Robolectric.buildActivity(AutoActivity.class).setup();
        AlertDialog d = Phone.dialog();
        Phone.tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
