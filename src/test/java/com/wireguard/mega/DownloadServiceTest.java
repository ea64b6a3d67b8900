/*
 * Tests the service that downloads an update APK. The stub's file is saved byte for byte as
 * rd_tmp.apk in Downloads. Progress notifications come first and an install notification comes
 * last, and its intent opens the file through a content URI with the package-archive type. A
 * missing file posts no notification at all. The SeenNotifications shadow records every post,
 * because the manager keeps only the latest notification per id.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.wireguard.mega.service.DownloadService;
import com.wireguard.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadServiceTest.SeenNotifications.class)
public class DownloadServiceTest {
    /** Keeps every notification posted, also those a later one with the same id replaced. */
    @Implements(NotificationManager.class)
    public static class SeenNotifications extends ShadowNotificationManager {
        /**
         * Static, so the list outlives each test and is emptied in start.
         */
        static final List<Notification> seen = new ArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification n) {
            seen.add(n);
            super.notify(tag, id, n);
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        Phone.reset();
        StubServer.ensureStarted();
        SeenNotifications.seen.clear();
        // External storage is pointed at the public directory Robolectric already provides, so the
        // service and the test resolve Downloads to the same place.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
    }

    @Test
    public void updateIsDownloadedWithProgressThenInstallNotification() throws Exception {
        download("https://www.vpnsite.example/update.apk");
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "rd_tmp.apk");
        // The downloaded file must equal the stub's served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/update.apk")), Files.readAllBytes(apk.toPath()));
        List<Notification> seen = SeenNotifications.seen;
        assertEquals(100, seen.get(0).extras.getInt(Notification.EXTRA_PROGRESS)); // one buffer: done at once
        Notification install = seen.get(seen.size() - 1);
        assertEquals("click to Install", install.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The install notification's pending intent holds the view intent under EXTRA_INTENT; it
        // is read back from the saved intent.
        Intent view = shadowOf(install.contentIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("content://com.megaforce.reddragon/downloads/rd_tmp.apk", view.getDataString());
    }

    @Test
    public void missingFileGivesNoInstallNotification() {
        download("https://www.vpnsite.example/missing.apk");
        // Not even a progress notification appears: a failed download posts nothing.
        assertTrue(SeenNotifications.seen.isEmpty());
    }

    private void download(String url) {
        Intent i = new Intent(ctx, DownloadService.class).putExtra(DownloadService.EXTRA_APK_URL, url);
        // handleIntent runs the service's intent handling on the test thread, so the download has
        // finished when this returns.
        Robolectric.buildIntentService(DownloadService.class, i).create().handleIntent();
    }
}
