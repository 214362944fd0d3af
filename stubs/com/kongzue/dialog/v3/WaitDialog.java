package com.kongzue.dialog.v3;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the kongzue DialogV3 library (not served by the registries reached here): one modal
 * waiting dialog at a time.
 */
public class WaitDialog {
    private static ProgressDialog dialog;

    public static void show(AppCompatActivity activity, String message) {
        dismiss();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
