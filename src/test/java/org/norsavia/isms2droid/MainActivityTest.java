/*
 * Launches MainActivity under Robolectric and checks the first screen: the version line and the
 * welcome dialog, plus an extra dialog when the manufacturer is samsung.
 */
package org.norsavia.isms2droid;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsWelcomeAndVersion() {
        // Another package is the default SMS app at launch.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // The expected text is a literal and must match the versionName view exactly.
        assertEquals("Version 0.11.8", ((TextView) activity.findViewById(R.id.versionName)).getText().toString());
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.welcome_text),
                ((TextView) welcome.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void samsungDeviceGetsAnExtraDialog() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // Set before setup, since the check runs during launch; the Samsung dialog is then the
        // latest one shown.
        ShadowBuild.setManufacturer("samsung");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(activity.getString(R.string.samsung_text), Host.message(Host.latestAlert()));
    }
}
