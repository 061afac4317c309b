/*
 * Launches MainActivity once under Robolectric, with a billing service bound and another package
 * holding the SMS role, then reports what appears. It prints the title and message of each shown
 * dialog and each label and button in the content view. It also renders the decor view into a PNG
 * using native graphics.
 */
package org.norsavia.isms2droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.UnpaidStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as Android does, with Robolectric as the host: another app is the default SMS app
 * and the store stand-in answers the billing intent. Prints the screen and writes it to
 * target/main-screen.png. Run it with the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        // A HashMap gives the two prices no fixed order.
        Map<String, String> prices = new HashMap<>();
        prices.put("donate_01", "1,00 €");
        prices.put("donate_05", "5,00 €");
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Registering the binder for the bind intent lets the activity connect to an UnpaidStore
        // answering with these prices.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "BillingService"), new UnpaidStore(app, prices));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the queued service connection and dialog work before anything is printed.
        shadowOf(activity.getMainLooper()).idle();

        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            System.out.println("Dialog: " + shown.getTitle() + ": " + shown.getMessage());
        }
        print(activity.findViewById(android.R.id.content));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, whose target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/main-screen.png");
    }

    private static void print(View view) {
        // Button is tested before TextView because Button extends TextView; other views that are
        // not groups are skipped.
        if (view instanceof Button) {
            System.out.println("Button: " + ((Button) view).getText());
        } else if (view instanceof TextView) {
            System.out.println("Label: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
