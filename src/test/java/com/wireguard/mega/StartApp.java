package com.wireguard.mega;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.wireguard.mega.activity.AutoActivity;
import com.wireguard.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a phone would, for the README's "Start the app" command (not a test: its name
 * keeps it out of the normal test run). Robolectric is the phone, the stub server the app's
 * servers. It prints what the first screen shows and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer.ensureStarted();
        AutoActivity activity = Robolectric.buildActivity(AutoActivity.class).setup().get();
        // Let the main looper run until a dialog shows or 5 s pass; the answers come on other threads.
        long end = System.currentTimeMillis() + 5000;
        // The loop stops early when a dialog shows; otherwise it gives up after 5 s with no
        // dialog.
        while (System.currentTimeMillis() < end && dialog() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(50);
        }
        // One more idle runs work posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Dialog dialog = dialog();
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + texts(screen));
        if (dialog != null)
            System.out.println("Dialog on top: " + texts(dialog.getWindow().getDecorView()));

        // The decor view must be laid out by setup(). A zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled white first, so parts the window leaves transparent do not come out transparent
        // in the PNG.
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (dialog != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            // dimAmount, from 0 to 1, becomes the alpha of a black layer, like the dim drawn
            // behind a dialog on a phone.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Color.argb(lp.dimAmount, 0f, 0f, 0f));
            View top = dialog.getWindow().getDecorView();
            // A dialog window is centred on the screen.
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The target directory must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): target/start.png");
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A latest dialog that is no longer showing counts as no dialog.
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts of the shown TextViews (buttons included) in a view tree, in drawing order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // isShown also checks ancestors, so a hidden subtree adds nothing.
        if (!v.isShown()) return out;
        // Empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add("\"" + ((TextView) v).getText() + "\"");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
