/*
 * Shows a long toast through a custom TextView on a shared background drawable, at the gravity the
 * caller passes. Text is green for success and red for failure.
 */
package com.wireguard.mega.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.wireguard.android.R;

public class ToastUtil {
    public static void success(Context context, String msg, int gravity){
        // Puts three spaces before the message and two after it.
        msg = "   " + msg + "  ";
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView toastView = new TextView(context);
        toastView.setText(msg);
        toastView.setBackgroundResource(R.drawable.common_popwindow_bottomleft);
        toastView.setTextColor(Color.GREEN);
        toast.setView(toastView);
        // This second setGravity replaces the centred one set above, so the caller's gravity
        // applies.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
    public static void failed(Context context, String msg, int gravity){
        msg = "   " + msg + "  ";
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView toastView = new TextView(context);
        toastView.setText(msg);
        toastView.setBackgroundResource(R.drawable.common_popwindow_bottomleft);
        toastView.setTextColor(Color.RED);
        toast.setView(toastView);
        // Same override as in success: the caller's gravity wins.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
