package com.selsaro.scanGoods;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts while suppressing repeats of the same text within 2000 ms of the last time it
 * was shown; the state is static and shared by all callers.
 */
public class ToastUtil {
    private static long time;
    private static String oldMsg;
    public static void showToast(Context context, String msg) {
        // msg must not be null; a different text always shows. Example: "A" at 0 ms shows, "A" at
        // 1500 ms is skipped, and "A" at 2500 ms shows, since time changes only when a toast is
        // actually shown.
        if (!msg.equals(oldMsg)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            time = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - time > 2000) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                time = System.currentTimeMillis();
            }
        }
        oldMsg = msg;
    }
}
