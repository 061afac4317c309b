/*
 * Exercises the wipe flow, the handing back of the SMS role and the compose screen. A small
 * ContentProvider under the sms authority holds rows that exist only as ids in the static Sms.ids
 * list. Tests switch the default package through ShadowTelephony, then check which package a
 * started role-change intent names: PREVIOUS when the role goes back, APP when the activity asks
 * for it.
 */
package org.norsavia.isms2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Wipe, the SMS role handed back, and the compose screen. */
@RunWith(RobolectricTestRunner.class)
public class SmsRoleTest {
    private static final String APP = "org.norsavia.isms2droid";
    private static final String PREVIOUS = "com.example.sms";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(PREVIOUS);
        // Sms.ids is static and shared by every test, so it is reset here; the ArrayList copy
        // allows removal, which a bare Arrays.asList list does not.
        Sms.ids = new ArrayList<>(Arrays.asList(1, 2, 3));
        // Requests for the sms authority now reach Sms.
        Robolectric.setupContentProvider(Sms.class, "sms");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Wipe, as the default SMS app: "yes" deletes every SMS row, then the role is handed back. */
    @Test
    public void wipeDeletesEverySmsAndHandsTheRoleBack() {
        // With this app already the default, Wipe skips the role prompt and shows the warning at
        // once.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(APP);
        main.findViewById(R.id.btnStartWipe).performClick();
        AlertDialog warning = Host.latestAlert();
        // On this warning the negative button reads "yes", so confirming is BUTTON_NEGATIVE.
        assertEquals(app.getString(R.string.yes), warning.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Host.click(warning, AlertDialog.BUTTON_NEGATIVE);

        // By the time Host.waitFor returns the hand-back intent, ids 1, 2 and 3 have each been
        // deleted by id, leaving an empty list.
        Intent handBack = Host.waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList(), Sms.ids);
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, handBack.getAction());
        assertEquals(PREVIOUS, handBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    /** Not the default SMS app: the prompt, then the warning; declined: its dialog; "no" keeps the rows. */
    @Test
    public void wipeBranches() {
        main.findViewById(R.id.btnStartWipe).performClick();
        Intent prompt = shadowOf(main).getNextStartedActivity();
        assertEquals(APP, prompt.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // A cancelled role request leaves the app without the role, so the sms_app_text alert is
        // expected.
        shadowOf(main).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.sms_app_text), Host.message(Host.latestAlert()));

        main.findViewById(R.id.btnStartWipe).performClick();
        // The default is switched before the result arrives, so RESULT_OK meets this app as the
        // default and the warning follows.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(APP);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        AlertDialog warning = Host.latestAlert();
        assertEquals(app.getString(R.string.wipe_msg), Host.message(warning));
        // The positive button is "no": the role goes back to PREVIOUS and all three rows stay.
        Host.click(warning, AlertDialog.BUTTON_POSITIVE);
        assertEquals(PREVIOUS, shadowOf(main).getNextStartedActivity().getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertEquals(Arrays.asList(1, 2, 3), Sms.ids);
    }

    /** The previous default is saved; stop hands the role back unless an import runs; destroy empties the cache. */
    @Test
    public void roleIsHandedBackOnStopAndDestroy() throws Exception {
        // Setup saved the default it found, PREVIOUS, under defaultSmsApp.
        assertEquals(PREVIOUS, PreferenceManager.getDefaultSharedPreferences(app).getString("defaultSmsApp", null));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(APP);
        // A STATUS_IMPORT of 1 keeps stop from handing the role back, so no activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(MainActivity.STATUS_IMPORT, 1).commit();
        controller.pause().stop();
        assertNull(shadowOf(main).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(MainActivity.STATUS_IMPORT, 0).commit();
        File cached = new File(main.getCacheDir(), "messages.db");
        assertTrue(cached.createNewFile());
        controller.destroy();
        assertEquals(PREVIOUS, shadowOf(main).getNextStartedActivity().getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertFalse(cached.exists());

        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        // A fresh activity hands the role back to the saved PREVIOUS.
        again.resetDefaultSmsApp();
        assertEquals(PREVIOUS, shadowOf(again).getNextStartedActivity().getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // With preferences cleared and this app still the default, a new start stores nothing
        // under defaultSmsApp.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("defaultSmsApp", null));
    }

    /** An smsto: intent opens the compose screen, which names both apps and asks to switch back. */
    @Test
    public void composeScreenShowsBothAppsAndSwitchesBack() {
        install(PREVIOUS, "Messages");
        // This package is not installed, so its name shows as "???".
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.unknown");
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550001"));
        assertEquals(ComposeSmsActivity.class.getName(),
                app.getPackageManager().resolveActivity(sendTo, 0).activityInfo.name);
        ComposeSmsActivity compose = Robolectric.buildActivity(ComposeSmsActivity.class, sendTo).setup().get();
        assertEquals("Current SMS app: ???", text(compose, R.id.currentSmsAppName));
        assertEquals("Previous SMS app: Messages", text(compose, R.id.defaultSmsAppName));

        compose.findViewById(R.id.btnResetSmsApp).performClick();
        Intent prompt = shadowOf(compose).getNextStartedActivity();
        assertEquals(PREVIOUS, prompt.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // The role change happens before the OK result, after which the current-app label reads
        // Messages.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(PREVIOUS);
        shadowOf(compose).receiveResult(prompt, Activity.RESULT_OK, null);
        assertEquals("Current SMS app: Messages", text(compose, R.id.currentSmsAppName));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label the package manager reports for the package, as the
        // compose screen shows it.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The SMS provider: rows known only by their ids. */
    public static class Sms extends ContentProvider {
        static List<Integer> ids;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its selection, returns one _id column with a row per id, in
            // list order.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            for (int id : ids) cursor.addRow(new Object[]{id});
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The id is the URI's last path segment: a URI ending in /2 removes 2 and returns 1,
            // an absent id returns 0. Integer.valueOf selects remove(Object) rather than remove by
            // index.
            return ids.remove(Integer.valueOf(uri.getLastPathSegment())) ? 1 : 0;
        }

        /**
         * Creation succeeds; type, insert and update do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
