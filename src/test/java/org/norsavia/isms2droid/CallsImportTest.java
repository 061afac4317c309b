/*
 * Runs the call import end to end under Robolectric. A call_history.db is written to external
 * storage, MainActivity's Start Calls button opens the picker, and the chosen file is checked and
 * counted in a question dialog. Yes starts CallsActivity, whose result MainActivity turns into a
 * final dialog. Host stands in for the user and the picker, and each test reads the outcome from
 * shown dialogs and the content resolver's recorded inserts.
 */
package org.norsavia.isms2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.CallLog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallsImportTest {
    private Application app;
    private MainActivity main;
    private File storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        storage = Environment.getExternalStorageDirectory();
        // Columns are ROWID, address, date, duration, flags, id, name, country_code, network_code,
        // read. Row 1 has flags 4 and read 1, row 2 has flags 5 and read 0, and row 3 has a NULL
        // address.
        Host.callsDb(storage,
                "INSERT INTO call VALUES (1, '+15550001', 500000000, 60, 4, 1, NULL, 'us', '01', 1)",
                "INSERT INTO call VALUES (2, '+15550002', 510000000, 0, 5, 2, NULL, 'us', '01', 0)",
                "INSERT INTO call VALUES (3, NULL, 520000000, 5, 4, 3, NULL, 'us', '01', 0)");
        // setupActivity runs create, start and resume, so MainActivity is live with the database
        // already on disk.
        main = Robolectric.setupActivity(MainActivity.class);
    }

    /** Import Calls: permission, the real picker, "yes", then one call log row per call with an address. */
    @Test
    public void importWritesCallLogRows() {
        // Granted before the click, so the next started activity is the picker itself.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        main.findViewById(R.id.btnStartCalls).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        // Host.pick drives the real FilePickerActivity and feeds its result intent back as if the
        // picker had finished.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Host.pick(picker, "call_history.db"));
        AlertDialog question = Host.latestAlert();
        // Both counts are 3: the address-less row counts as a call and as a contact, though
        // nothing is written for it.
        assertEquals("Do you want to import 3 calls from 3 contacts?", Host.message(question));
        Host.click(question, AlertDialog.BUTTON_POSITIVE);

        Intent started = shadowOf(main).getNextStartedActivity();
        // leaveReturnAndTurn pauses, resumes and rotates the running import; exactly two inserts
        // below show it did not run twice.
        CallsActivity calls = Host.leaveReturnAndTurn(Robolectric.buildActivity(CallsActivity.class, started).setup());
        // Waits for CallsActivity to finish, then passes its result code and intent to
        // MainActivity, which shows the done dialog.
        Host.returnResult(main, started, calls);
        TextView progress = calls.findViewById(R.id.progressText);
        // Progress counts every source row, the skipped one included, so 3 of 3 is 100%. A
        // positive height means the text was laid out after the rotation.
        assertEquals("Call 3 of 3 (100%)", progress.getText().toString());
        assertTrue("progress text has no height", progress.getHeight() > 0);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(calls.getContentResolver()).getInsertStatements();
        // Row 3, with a NULL address, yields no insert, so 3 rows give 2 inserts.
        assertEquals(2, inserts.size());
        // Date 500000000 is multiplied by 1000 to give 500000000000 ms. Flags 4 maps to an
        // incoming call, and read 1 becomes NEW 0.
        assertCall(inserts.get(0), "+15550001", 500000000000L, "60", CallLog.Calls.INCOMING_TYPE, 0);
        // Flags 5 maps to outgoing and read 0 becomes NEW 1. A zero duration is kept as the string
        // "0".
        assertCall(inserts.get(1), "+15550002", 510000000000L, "0", CallLog.Calls.OUTGOING_TYPE, 1);
        assertEquals(app.getString(R.string.import_calls_done), Host.message(Host.latestAlert()));
    }

    /** Not SQLite or no call table, an empty call table, Cancel, and a denied permission. */
    @Test
    public void checkedErrorsStopTheImport() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        File notSqlite = new File(storage, "notes.db");
        // Plain text under a .db name, reported as err_encrypted.
        Files.write(notSqlite.toPath(), "not a database, just text".getBytes());
        // A table named calls, not call, which gets the same err_encrypted message.
        File noTable = Host.database(new File(storage, "other.db"), Arrays.asList("CREATE TABLE calls (ROWID INTEGER)"));
        File full = new File(storage, "call_history.db");
        // callsDb with no inserts, in its own subdirectory, so setUp's storage/call_history.db
        // keeps its three rows for the last pick.
        File empty = Host.callsDb(new File(storage, "empty"));

        // Each pick shows one dialog. Only the full file reaches the question, which stays open as
        // the latest dialog.
        for (File file : new File[]{notSqlite, noTable, empty, full}) {
            main.findViewById(R.id.btnStartCalls).performClick();
            Intent picker = shadowOf(main).getNextStartedActivity();
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Host.picked(file));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Indices count back from the end, so dialogs shown earlier, such as at launch, don't
        // shift them.
        int last = dialogs.size() - 1;
        assertEquals(app.getString(R.string.err_encrypted), Host.message((AlertDialog) dialogs.get(last - 3)));
        assertEquals(app.getString(R.string.err_encrypted), Host.message((AlertDialog) dialogs.get(last - 2)));
        assertEquals("calls.db is empty!", Host.message((AlertDialog) dialogs.get(last - 1)));
        // Cancel, the negative button, on the question must start no CallsActivity.
        Host.click(Host.latestAlert(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(main).getNextStartedActivity());

        // With the permission revoked, the click makes a Dexter request that Host.denyPermission
        // answers as denied, which leads to the permWriteCall explanation.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALL_LOG);
        main.findViewById(R.id.btnStartCalls).performClick();
        Host.denyPermission(Manifest.permission.WRITE_CALL_LOG);
        assertEquals(app.getString(R.string.permWriteCall), Host.message(Host.latestAlert()));
    }

    /** A call table without the read column passes the checks, but its import fails and says so. */
    @Test
    public void failedImportIsReported() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        // Only five columns. The question dialog still appears, so Yes can start CallsActivity.
        File oldSchema = Host.database(new File(storage, "old.db"), Arrays.asList(
                "CREATE TABLE call (ROWID INTEGER PRIMARY KEY, address TEXT, date INTEGER, duration INTEGER, flags INTEGER)"),
                "INSERT INTO call VALUES (1, '+15550001', 500000000, 60, 4)");
        main.findViewById(R.id.btnStartCalls).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Host.picked(oldSchema));
        Host.click(Host.latestAlert(), AlertDialog.BUTTON_POSITIVE);

        Intent started = shadowOf(main).getNextStartedActivity();
        // No rotation here: the activity runs straight through and finishes with a result that
        // makes MainActivity show import_failed.
        CallsActivity calls = Robolectric.buildActivity(CallsActivity.class, started).setup().get();
        Host.returnResult(main, started, calls);
        assertEquals(app.getString(R.string.import_failed), Host.message(Host.latestAlert()));
    }

    /**
     * Checks one recorded insert: the call log URI and the five values, with duration compared as
     * a string.
     */
    private static void assertCall(ShadowContentResolver.InsertStatement insert, String number, long date,
            String duration, int type, int isNew) {
        ContentValues values = insert.getContentValues();
        assertEquals(CallLog.Calls.CONTENT_URI, insert.getUri());
        assertEquals(number, values.getAsString(CallLog.Calls.NUMBER));
        assertEquals(date, (long) values.getAsLong(CallLog.Calls.DATE));
        assertEquals(duration, values.getAsString(CallLog.Calls.DURATION));
        assertEquals(type, (int) values.getAsInteger(CallLog.Calls.TYPE));
        assertEquals(isNew, (int) values.getAsInteger(CallLog.Calls.NEW));
    }
}
