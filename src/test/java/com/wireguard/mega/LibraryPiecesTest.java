/*
 * Robolectric tests that call the app's small utility helpers directly (dialogs, toasts, date and
 * currency formatting, ping, preferences, storage listing) and check what each shows or returns.
 * Most use a set-up MainActivity as context and read results back through Robolectric shadows of
 * dialogs, toasts, the environment and StatFs. Phone.reset() runs before each test. The date
 * checks pin the default time zone to UTC and restore it in finally, because the expected strings
 * are computed for UTC.
 */
package com.wireguard.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.wireguard.android.R;
import com.wireguard.android.activity.MainActivity;
import com.wireguard.mega.render.CustomDialogFragment;
import com.wireguard.mega.util.AlertDialogUtil;
import com.wireguard.mega.util.DateTimeUtil;
import com.wireguard.mega.util.JPreferenceUtil;
import com.wireguard.mega.util.MoneyUtil;
import com.wireguard.mega.util.PingUtil;
import com.wireguard.mega.util.SdcardUtil;
import com.wireguard.mega.util.ToastUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimeZone;

/** Job 16: the product's small library pieces, called as they are. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Before
    public void newStart() {
        Phone.reset();
    }

    @Test
    public void customDialogShowsItsLayoutAndOkClosesIt() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomDialogFragment f = new CustomDialogFragment();
        f.show(a.getSupportFragmentManager(), "custom");
        // show() commits the fragment asynchronously; idling the main looper creates the dialog
        // before requireDialog() asks for it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = f.requireDialog();
        assertTrue(d.isShowing());
        // The layout's message view must carry text, not just be present.
        assertFalse(((TextView) d.findViewById(R.id.textViewMessage)).getText().toString().isEmpty());
        // The cancel button is hidden, so OK is the button that closes it here.
        assertEquals(View.GONE, d.findViewById(R.id.buttonCancel).getVisibility());
        Phone.tap(d.findViewById(R.id.buttonOk));
        assertFalse(d.isShowing());
    }

    @Test
    public void alertDialogsShowTheirTextAndCallBack() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambdas record which button was pressed; pressing No stores
        // BUTTON_NEGATIVE.
        int[] chosen = {0};
        AlertDialogUtil.alertDialog(a, "Title", "Message", "Yes", (d, w) -> chosen[0] = w, "No", (d, w) -> chosen[0] = w);
        AlertDialog d = Phone.dialog();
        assertEquals("Message", shadowOf(d).getMessage().toString());
        assertEquals("No", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Phone.tap(d.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(AlertDialog.BUTTON_NEGATIVE, chosen[0]);
        // The date picker writes the picked day as yyyy-MM-dd, its zero-based month made one-based.
        TextView out = new TextView(a);
        AlertDialogUtil.alertDialog_DatePicker(a, out);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the day on the picker directly, then confirms it with the positive button.
        picker.updateDate(2024, 2, 5);
        Phone.tap(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        assertEquals("2024-03-05", out.getText().toString());
    }

    @Test
    public void toastsPadTheTextAndColourIt() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToastUtil.success(a, "done", Gravity.BOTTOM);
        Toast t = ShadowToast.getLatestToast();
        // The helper pads the text with three spaces before and two after.
        assertEquals("   done  ", ((TextView) t.getView()).getText().toString());
        assertEquals(Color.GREEN, ((TextView) t.getView()).getCurrentTextColor());
        // The gravity passed in is kept on the toast.
        assertEquals(Gravity.BOTTOM, t.getGravity());
        ToastUtil.failed(a, "no", Gravity.TOP);
        assertEquals(Color.RED, ((TextView) ShadowToast.getLatestToast().getView()).getCurrentTextColor());
    }

    @Test
    public void datesAndCurrencySymbols() {
        TimeZone old = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // The millisecond and second forms of one instant format the same, to the minute.
            assertEquals("2023-11-14 22:13", DateTimeUtil.formatMillis(1_700_000_000_000L));
            assertEquals("2023-11-14 22:13", DateTimeUtil.formatSeconds(1_700_000_000L));
            assertEquals("2023-11-14 22:13", DateTimeUtil.convertTimeStampToDate(1_700_000_000L));
            // The int form (MenuActivity's saved "expire") must not wrap when made milliseconds.
            assertEquals("01.19.2038", DateTimeUtil.formatDateSec(Integer.MAX_VALUE));
            // This form is month.day.year with dots, unlike the year-first forms above.
            assertEquals("11.14.2023", DateTimeUtil.formatDateSec(1_700_000_000L));
        } finally {
            TimeZone.setDefault(old);
        }
        assertEquals("usd", MoneyUtil.symbol2Abbrev("$"));
        // "HK$" ends with "$" yet maps to its own code, so the lookup matches the whole string,
        // not a suffix.
        assertEquals("hkd", MoneyUtil.symbol2Abbrev("HK$"));
        assertEquals("cny", MoneyUtil.symbol2Abbrev("\u00a5"));
        assertEquals("jpy", MoneyUtil.symbol2Abbrev("\uffe5"));
        // A leading space breaks the exact match and gives "unknown".
        assertEquals("unknown", MoneyUtil.symbol2Abbrev(" $"));
    }

    @Test
    public void pingAnswersForLoopbackOnly() {
        // Loopback answers; an empty host does not.
        assertTrue(PingUtil.pingReachable("127.0.0.1"));
        assertFalse(PingUtil.pingReachable(""));
        // A reachable host yields a positive average delay.
        assertTrue(PingUtil.pingGetAvgDelay("127.0.0.1") > 0);
        assertEquals(-1, PingUtil.pingGetAvgDelay(""), 0);   // no reply is no delay to average
    }

    @Test
    public void clearedPreferencesForgetTheirCachedCopies() {
        JPreferenceUtil.saveString(RuntimeEnvironment.getApplication(), "email", "LibraryPiecesTest@example.com");
        // Clearing must also drop any in-memory copy; otherwise the email would come back instead
        // of the default "none".
        JPreferenceUtil.clearPreferences(RuntimeEnvironment.getApplication());
        assertEquals("none", JPreferenceUtil.getString(RuntimeEnvironment.getApplication(), "email", "none"));
    }

    @Test
    public void sdcardListsMountedExternalStorageFirst() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 2000 total, 1500 free and 1000 available blocks; the expected size is the
        // shadow's 4096-byte block times the 1000 available blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1500, 1000);
        List<SdcardUtil.SDInfor> paths = SdcardUtil.getInstance().getExtSDCardPaths();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), paths.get(0).path);
        assertEquals(4096L * 1000, paths.get(0).size);
        // Once storage is removed, its path must not appear in the list at all.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(SdcardUtil.getInstance().getExtSDCardPaths().stream()
                .noneMatch(p -> p.path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())));
    }
}
