package com.selsaro.FoodBeverage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher's part, with Robolectric as the host: starts the app's MAIN/LAUNCHER activity, lets
 * the looper run so the app goes on, and prints the activity in front and the texts it shows.
 * Not a test: run it with the README's start command.
 */
public class StartExample extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity front = launch(null).get();
        print(front);
        await(() -> started(front) != null);
        Intent next = shadowOf(front).getNextStartedActivity();
        Activity after = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        print(after);
    }

    private static void print(Activity activity) {
        System.out.println("In front: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
