/*
 * Builds and shows Android dialogs for messages, single and multiple choice, item lists and date
 * picking. Each dialog comes from one static call that returns at once and hands results back
 * through the caller's listeners. The two message dialogs use the custom dialog style and a custom
 * window background, while the choice and list dialogs use the platform's default theme. Every
 * dialog goes through showDialog, which catches any exception from show, so a failed display only
 * prints a stack trace and never reaches the caller.
 */
package com.wireguard.mega.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TextView;

import com.wireguard.android.R;

import java.util.Calendar;

public class AlertDialogUtil {
    /**
     * Shows a titled message with one positive button. Title and message are set on the created
     * dialog rather than on the builder, and the background drawable is applied to its window
     * before it is shown.
     */
    public static void alertDialog(Context context, String title, String msg, String btnName, DialogInterface.OnClickListener oKCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.CustomAlertDialogStyle);
        builder.setPositiveButton(btnName,oKCallback);
        AlertDialog dialog = builder.create();
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.pop_backgroud));
        showDialog(dialog);
    }
    /**
     * Same as the one-button form, but adds a negative button with its own label and listener.
     */
    public static void alertDialog(Context context,String title,String msg,
                                   String btnName ,DialogInterface.OnClickListener oKCallback,
                                   String cancelbtnName,DialogInterface.OnClickListener cancelCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.CustomAlertDialogStyle);
        builder.setPositiveButton(btnName,oKCallback);
        builder.setNegativeButton(cancelbtnName, cancelCallBack);
        AlertDialog dialog = builder.create();
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.pop_backgroud));
        showDialog(dialog);
    }

    /**
     * 单选对话框
     */
    public static void alertDialog_Radio(Context context, String title, int checkItem, final String[] contexts, DialogInterface.OnClickListener btnOkCallBack){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // checkItem picks the row selected at first. btnOkCallBack fires on every row tap with the
        // tapped index, and there is no separate confirm button, so the dialog stays open until
        // the listener or the user dismisses it.
        builder.setSingleChoiceItems(contexts, checkItem, btnOkCallBack);
        showDialog(builder.create());
    }

    /**
     * 复选框选择对话框
     */
    public static void alertDialog_CheckBox(Context context, String title,String[] contexts,boolean[] checkState, DialogInterface.OnMultiChoiceClickListener itemListener ,DialogInterface.OnClickListener btnOkCallBack){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // checkState gives the initial ticks, and the platform writes each toggle back into this
        // array, so the caller can read it when btnOkCallBack fires.
        builder.setMultiChoiceItems(contexts,  checkState, itemListener);
        builder.setPositiveButton(R.string.pop_btn_ok, btnOkCallBack);
        // The cancel button only dismisses the dialog, and no callback reaches the caller.
        builder.setNegativeButton(R.string.pop_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        showDialog(builder.create());
    }

    /**
     * 数据列表对话框
     */
    public static void alertDialog_List(Context context, String title, String[] items, DialogInterface.OnClickListener callback){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Tapping an item calls back with its index and closes the dialog.
        builder.setItems(items, callback);
        showDialog(builder.create());
    }

    public static void alertDialog_DatePicker(final Context context, final TextView rtView){
        // The picker opens on the current date from the default calendar.
        final Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                StringBuffer sb = new StringBuffer();
                // DatePicker months count from zero, hence the +1; month 0 with day 5 prints as
                // "01" and "05" after the year.
                sb.append(String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
                rtView.setText(sb);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.setIcon(android.R.drawable.ic_menu_recent_history);
        showDialog(dialog);
    }

    /**
     * Hands the chosen date as text to btnsListener.ok instead of writing it into a view. This
     * method never calls the listener's cancel.
     */
    public static void alertDialog_DatePicker(final Context context, final DialogBtnsListener btnsListener){
        final Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            // Guards against a second onDateSet on the same dialog, so ok is delivered at most
            // once. The flag lives in this listener instance and is never reset.
            boolean bExecuted = false;
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                StringBuffer sb = new StringBuffer();
                sb.append(String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
                if(btnsListener != null && !bExecuted) {
                    bExecuted = true;
                    btnsListener.ok(context, sb.toString());
                }
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.setIcon(android.R.drawable.ic_menu_recent_history);
        showDialog(dialog);
    }

    /**
     * Receives the picked text from the listener-based date picker; only ok is invoked in this
     * class.
     */
    public interface DialogBtnsListener{
        void ok(Context context,String text);
        void cancel(Context context,String text);
    }

    /**
     * Any exception thrown by show is printed here instead of propagating to the caller.
     */
    private static void showDialog(Dialog dialog){
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
