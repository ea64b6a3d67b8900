/*
 * Builds a dialog from the dialog_custom layout with a yellow window background, fills its title,
 * message and buttons with fixed texts, hides the cancel button and lets the OK button close it.
 */
package com.wireguard.mega.render;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.wireguard.android.R;

public class CustomDialogFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View customView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_custom, null);
        builder.setView(customView);
        // create() has to come before the window lookup below, since the background is set on the
        // created dialog's window.
        AlertDialog dialog = builder.create();
        // 设置对话框的背景颜色
        Drawable colorDrawable = new ColorDrawable(Color.YELLOW);
        dialog.getWindow().setBackgroundDrawable(colorDrawable);

        // Views are looked up on the inflated layout itself, which already holds them before the
        // dialog is shown.
        TextView textViewTitle = customView.findViewById(R.id.textViewTitle);
        TextView textViewMessage = customView.findViewById(R.id.textViewMessage);
        Button buttonOk = customView.findViewById(R.id.buttonOk);
        Button buttonCancel = customView.findViewById(R.id.buttonCancel);

        // 设置自定义对话框的内容
        textViewTitle.setText("自定义对话框");
        textViewMessage.setText("这是一个自定义对话框的示例");
        buttonOk.setText("确认");
        buttonCancel.setText("取消");

        // 隐藏取消按钮
        buttonCancel.setVisibility(View.GONE);

        // 设置确认按钮的点击事件
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling the fragment's dismiss() closes the dialog and also removes the
                // fragment.
                dismiss(); // 关闭对话框
            }
        });

        return dialog;
    }
}
