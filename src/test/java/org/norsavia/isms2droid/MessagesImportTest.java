/*
 * Runs the SMS import end to end. MainActivity asks to become the default SMS app, sets an import
 * flag in shared preferences, opens the picker, checks the chosen sms.db and asks Import All,
 * Select by Contact or Cancel. MessagesActivity then writes the messages and returns a result.
 * MainActivity shows a final dialog and asks to hand the SMS role back. Each test checks the
 * dialogs, the recorded inserts and that the flag read by importStatus ends at 0, whichever way
 * the import went.
 */
package org.norsavia.isms2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesImportTest {
    /**
     * The app's own package. It is expected in the change-default prompt, and setting it as the
     * default SMS app skips that prompt.
     */
    private static final String APP = "org.norsavia.isms2droid";

    private Application app;
    private MainActivity main;
    private File storage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A different default SMS app at start, which receives the role back after a finished
        // import.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        storage = Environment.getExternalStorageDirectory();
        // The doubled quote is SQL for o'brien. Message 1 is received, read, from handle 1 with a
        // service center. Message 2 is sent, with an attachment and a very large date. Message 3
        // is received, unread, with a subject, from handle 2. Message 4 has handle_id 0, which
        // matches no handle, so it is never written.
        Host.messagesDb(storage,
                "INSERT INTO handle VALUES (1, '+15550001'), (2, 'o''brien@example.com')",
                "INSERT INTO message VALUES (1, 'Hi', 'SC', NULL, 500000000, 500000100, 0, 1, 0, 1)",
                "INSERT INTO message VALUES (2, 'Look \uFFFC', NULL, NULL, 600000000000000000, 0, 1, 1, 1, 1)",
                "INSERT INTO message VALUES (3, 'Hey', NULL, 'Subj', 510000000, 0, 0, 0, 0, 2)",
                "INSERT INTO message VALUES (4, 'lost', NULL, NULL, 1, 0, 0, 0, 0, 0)",
                "INSERT INTO attachment VALUES (1, 'photo.jpg', '~/photo.jpg', 'image/jpeg')",
                "INSERT INTO message_attachment_join VALUES (2, 1)");
        main = Robolectric.setupActivity(MainActivity.class);
    }

    /** Import Messages, through the SMS-app prompt and the real picker, then Import All. */
    @Test
    public void importAllWritesEveryMessageWithAHandle() {
        main.findViewById(R.id.btnStartMessages).performClick();
        Intent prompt = shadowOf(main).getNextStartedActivity();
        // The first click asks for the SMS role, naming this package.
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, prompt.getAction());
        assertEquals(APP, prompt.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // The test grants the role itself and reports the prompt as accepted, so MainActivity goes
        // on to the picker.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(APP);
        shadowOf(main).receiveResult(prompt, Activity.RESULT_OK, null);

        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Host.pick(picker, "sms.db"));
        AlertDialog question = Host.latestAlert();
        // All 4 rows are counted, including message 4 with no handle.
        assertEquals("Do you want to import all 4 messages or select by contact?", Host.message(question));
        // Positive is Import All.
        Host.click(question, AlertDialog.BUTTON_POSITIVE);

        List<ShadowContentResolver.InsertStatement> inserts = runImport();
        // Three of four rows are written, in row order, not date order: message 2 has the latest
        // date yet comes second.
        assertEquals(3, inserts.size());
        // Date 500000000 becomes 500000000 × 1000 + 978307200000 = 1478307200000 ms. is_read 1
        // gives read 1, and is_from_me 0 puts the row in the inbox.
        assertSms(inserts.get(0), Telephony.Sms.Inbox.CONTENT_URI, "+15550001", "Hi", 1478307200000L, 1);
        // date_sent comes from date_delivered the same way: 500000100 becomes 1478307300000.
        assertEquals(1478307300000L, (long) inserts.get(0).getContentValues().getAsLong("date_sent"));
        assertEquals("SC", inserts.get(0).getContentValues().getAsString("service_center"));
        // is_from_me 1 puts the row in the sent box. The large date is scaled down, not up:
        // 600000000000000000 / 1000000 + 978307200000 = 1578307200000. The U+FFFC mark becomes the
        // attachment's transfer name.
        assertSms(inserts.get(1), Telephony.Sms.Sent.CONTENT_URI, "+15550001", "Look [Attachment: photo.jpg]", 1578307200000L, 1);
        // The doubled quote comes back as one apostrophe, is_read 0 gives read 0, and 510000000
        // becomes 1488307200000.
        assertSms(inserts.get(2), Telephony.Sms.Inbox.CONTENT_URI, "o'brien@example.com", "Hey", 1488307200000L, 0);
        assertEquals("Subj", inserts.get(2).getContentValues().getAsString("subject"));

        assertEquals(app.getString(R.string.import_messages_done), Host.message(Host.latestAlert()));
        // After the done dialog, MainActivity asks to give the SMS role back to com.example.sms.
        Intent handBack = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.sms", handBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    /** Select by Contact: names come from contacts, and only the checked conversation is written. */
    @Test
    public void chosenConversationWritesOnlyItsMessages() {
        // The app already holds the role, so the click goes straight to the picker.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(APP);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers the stub provider below, so +15550001 resolves to Alice.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        AlertDialog question = pickDatabase();
        // Negative is Select by Contact. The list loads in the background, so the test waits for
        // it.
        Host.click(question, AlertDialog.BUTTON_NEGATIVE);

        // Waits for a dialog other than the question that has a list view, because getListView is
        // null for message-only dialogs.
        AlertDialog select = Host.waitFor(() -> Host.latestAlert() != question && Host.latestAlert().getListView() != null
                ? Host.latestAlert() : null);
        // Each label is a name or address plus a message count. o'brien has no contact, so the
        // address is shown.
        assertEquals("Alice (2)", select.getListView().getItemAtPosition(0));
        assertEquals("o'brien@example.com (1)", select.getListView().getItemAtPosition(1));
        // Only the second entry is checked before confirming.
        shadowOf(select.getListView()).performItemClick(1);
        Host.click(select, AlertDialog.BUTTON_POSITIVE);

        List<ShadowContentResolver.InsertStatement> inserts = runImport();
        // Only message 3, from handle 2, is written.
        assertEquals(1, inserts.size());
        assertSms(inserts.get(0), Telephony.Sms.Inbox.CONTENT_URI, "o'brien@example.com", "Hey", 1488307200000L, 0);
    }

    /**
     * Files that the import can't take: not SQLite, no message table, no handle_id column, an
     * empty message table, a file that can't be copied. Each clears the import flag.
     */
    @Test
    public void badFilesShowTheirDialogs() throws Exception {
        // The app already holds the SMS role, so no prompt comes up.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(APP);
        File notSqlite = new File(storage, "notes.db");
        Files.write(notSqlite.toPath(), "not a database, just text".getBytes());
        File noTable = Host.database(new File(storage, "other.db"), Arrays.asList("CREATE TABLE chat (ROWID INTEGER)"));
        File noHandleId = Host.database(new File(storage, "old.db"), Arrays.asList("CREATE TABLE message (ROWID INTEGER)"));
        // messagesDb with no inserts overwrites setUp's storage/sms.db, leaving every table empty.
        File empty = Host.messagesDb(storage);
        // Never created, so copying it fails.
        File missing = new File(storage, "missing.db");
        // Messages follow the order of the files; the first two share err_encrypted.
        String[] expected = {app.getString(R.string.err_encrypted), app.getString(R.string.err_encrypted),
                "This database is from an unsupported iOS version!", "messages.db is empty!",
                "Could not cache the database, please move it to you phone's internal storage"};

        File[] files = {notSqlite, noTable, noHandleId, empty, missing};
        for (int i = 0; i < files.length; i++) {
            main.findViewById(R.id.btnStartMessages).performClick();
            Intent picker = shadowOf(main).getNextStartedActivity();
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Host.picked(files[i]));
            // The file name labels a failing assertion.
            assertEquals(files[i].getName(), expected[i], Host.message(Host.latestAlert()));
            assertEquals(files[i].getName(), 0, importStatus());
        }
        // None of the five files started MessagesActivity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /**
     * A declined prompt, a cancelled picker, Cancel, denied contacts and an empty choice each stop
     * the import and clear its flag, so the SMS role can be handed back.
     */
    @Test
    public void declinedStepsStopTheImport() {
        // With com.example.sms as default, the click opens the role prompt, and declining it shows
        // sms_app_text.
        main.findViewById(R.id.btnStartMessages).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.sms_app_text), Host.message(Host.latestAlert()));
        assertEquals(0, importStatus());

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(APP);
        // Once the app holds the role, the click sets the flag to 1 before the picker opens.
        main.findViewById(R.id.btnStartMessages).performClick();
        assertEquals(1, importStatus());
        // Cancelling the picker clears the flag.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(0, importStatus());

        // Neutral is Cancel on the question.
        Host.click(pickDatabase(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, importStatus());

        // Without READ_CONTACTS, Select by Contact makes a permission request, which
        // Host.denyPermission answers as denied.
        Host.click(pickDatabase(), AlertDialog.BUTTON_NEGATIVE);
        Host.denyPermission(Manifest.permission.READ_CONTACTS);
        assertEquals(app.getString(R.string.permReadContacts), Host.message(Host.latestAlert()));
        assertEquals(0, importStatus());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Host.click(pickDatabase(), AlertDialog.BUTTON_NEGATIVE);
        // The question has no list view, so the first list dialog is the contact choice.
        AlertDialog select = Host.waitFor(() -> Host.latestAlert().getListView() != null ? Host.latestAlert() : null);
        // Confirms with nothing checked.
        Host.click(select, AlertDialog.BUTTON_POSITIVE);
        assertEquals("No Conversations selected!", Host.message(Host.latestAlert()));
        assertEquals(0, importStatus());
    }

    /**
     * A database that passes the checks but has no handle table: its conversations can't be
     * listed, and its import fails and says so.
     */
    @Test
    public void failedImportIsReported() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(APP);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Replaces sms.db with only a message table, so the checks accept it but nothing can be
        // joined to a handle.
        Host.database(new File(storage, "sms.db"), Arrays.asList(
                "CREATE TABLE message (ROWID INTEGER PRIMARY KEY, text TEXT, handle_id INTEGER)"),
                "INSERT INTO message VALUES (1, 'Hi', 1)");
        AlertDialog question = pickDatabase();
        Host.click(question, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog error = Host.waitFor(() -> Host.latestAlert() != question ? Host.latestAlert() : null);
        // The contact list can't be built, so the unsupported-version message shows and the flag
        // is cleared.
        assertEquals("This database is from an unsupported iOS version!", Host.message(error));
        assertEquals(0, importStatus());

        // Import All on the same file starts MessagesActivity, which finishes with a failure
        // result.
        Host.click(pickDatabase(), AlertDialog.BUTTON_POSITIVE);

        Intent started = shadowOf(main).getNextStartedActivity();
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, started).setup().get();
        Host.returnResult(main, started, messages);
        assertEquals(app.getString(R.string.import_failed), Host.message(Host.latestAlert()));
        assertEquals(0, importStatus());
    }

    /**
     * Reads the flag MainActivity keeps in default shared preferences. -1 means it was never
     * written, which keeps it apart from a cleared 0.
     */
    private int importStatus() {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt(MainActivity.STATUS_IMPORT, -1);
    }

    /**
     * Starts an import while the app holds the role, answers the picker with storage/sms.db and
     * returns the question dialog.
     */
    private AlertDialog pickDatabase() {
        main.findViewById(R.id.btnStartMessages).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Host.picked(new File(storage, "sms.db")));
        return Host.latestAlert();
    }

    /**
     * Runs the MessagesActivity that MainActivity started through pause, resume and rotation,
     * waits for it to finish and passes its result back. It then requires a successful result, a
     * full and visible progress line and a cleared flag. It returns the inserts recorded by the
     * activity's content resolver.
     */
    private List<ShadowContentResolver.InsertStatement> runImport() {
        Intent started = shadowOf(main).getNextStartedActivity();
        MessagesActivity messages = Host.leaveReturnAndTurn(Robolectric.buildActivity(MessagesActivity.class, started).setup());
        Host.returnResult(main, started, messages);
        assertEquals(Activity.RESULT_OK, shadowOf(messages).getResultCode());
        TextView progress = messages.findViewById(R.id.progressText);
        assertTrue(progress.getText().toString(), progress.getText().toString().endsWith("(100%)"));
        assertTrue("progress text has no height", progress.getHeight() > 0);
        assertEquals(0, importStatus());
        return shadowOf(messages.getContentResolver()).getInsertStatements();
    }

    /**
     * Checks one insert's box URI and its address, body, date and read values.
     */
    private static void assertSms(ShadowContentResolver.InsertStatement insert, Uri box, String address, String body,
            long date, int read) {
        ContentValues values = insert.getContentValues();
        assertEquals(box, insert.getUri());
        assertEquals(address, values.getAsString("address"));
        assertEquals(body, values.getAsString("body"));
        assertEquals(date, (long) values.getAsLong("date"));
        assertEquals(read, (int) values.getAsInteger("read"));
    }

    /** The contacts provider: one contact, Alice, with the number +15550001. */
    public static class Contacts extends android.content.ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One DISPLAY_NAME column, whatever the projection; selection and order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            // The looked-up number is the URI's last path segment. Any other number gets an empty
            // cursor, so its address is shown instead.
            if ("+15550001".equals(uri.getLastPathSegment())) cursor.addRow(new Object[]{"Alice"});
            return cursor;
        }

        /**
         * Returning true reports the provider as loaded. The other methods do nothing, because the
         * tests only query.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
