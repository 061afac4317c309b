/*
 * Exercises the database helpers directly, with no activity. MessagesDbHelper and CallsDbHelper
 * open a file by absolute path, checkDatabase decides whether it has the expected tables, and the
 * count and query methods are read afterwards. Failures show up as -1 counts and as null cursors
 * or counts, not as exceptions. SmsContacts is checked for merging conversations under one name.
 */
package org.norsavia.isms2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DbHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = app.getFilesDir();

    @Test
    public void messagesHelperReadsAnIosMessagesDatabase() {
        // Four messages, one with a NULL handle_id. Message 2 links to attachment 7, and message 3
        // links to attachment 8, which has no filename.
        File file = Host.messagesDb(dir,
                "INSERT INTO handle VALUES (1, '+15550001'), (2, '+15550002')",
                "INSERT INTO message (ROWID, text, handle_id) VALUES (1, 'a', 1), (2, 'b \uFFFC', 1), (3, 'c', 2), (4, 'd', NULL)",
                "INSERT INTO attachment VALUES (7, 'photo.jpg', '~/photo.jpg', 'image/jpeg'), (8, 'other.jpg', NULL, NULL)",
                "INSERT INTO message_attachment_join VALUES (2, 7), (3, 8)");
        MessagesDbHelper helper = new MessagesDbHelper(app, file.getAbsolutePath());

        assertTrue(helper.checkDatabase());
        // All four rows count, including the one with no handle.
        assertEquals(4, helper.getNumMessages());
        // Three threads: handle_id 1, handle_id 2 and the NULL group.
        assertEquals(3, helper.getNumThreads());
        Cursor threads = helper.getContactsCursor();
        assertEquals(3, threads.getCount());
        // Rows hold the address, then the message count. The last row is handle 2 with its one
        // message.
        threads.moveToLast();
        assertEquals("+15550002", threads.getString(0));
        assertEquals(1, threads.getInt(1));
        // Only attachment 7 comes back for message 2. The cursor is read without moving, so the
        // helper hands it back already on its first row.
        Cursor attachments = helper.getAttachments(2);
        assertEquals(1, attachments.getCount());
        assertEquals("photo.jpg", attachments.getString(0));
        // The U+FFFC mark comes back as stored; the import is what replaces it.
        assertEquals("b \uFFFC", helper.getMessages("SELECT text FROM message WHERE ROWID = 2").getString(0));
        assertEquals(Integer.valueOf(2), helper.getMessagesCount("SELECT COUNT(*) FROM message WHERE handle_id = 1"));
        // An unknown table gives null instead of throwing, and an unknown column in getMessages
        // does the same.
        assertNull(helper.getMessagesCount("SELECT COUNT(*) FROM nothing"));
        assertNull(helper.getMessages("SELECT nothing FROM message"));
        helper.close();
    }

    @Test
    public void messagesHelperRejectsOtherFiles() throws Exception {
        File other = Host.database(new File(dir, "other.db"), Arrays.asList("CREATE TABLE chat (ROWID INTEGER)"));
        MessagesDbHelper helper = new MessagesDbHelper(app, other.getAbsolutePath());
        // A database without a message table fails the check, and both counts fall back to -1.
        assertFalse(helper.checkDatabase());
        assertEquals(-1, helper.getNumMessages());
        assertEquals(-1, helper.getNumThreads());

        File text = new File(dir, "text.db");
        Files.write(text.toPath(), "not a database, just some text".getBytes());
        // A text file is rejected by checkDatabase rather than throwing.
        assertFalse(new MessagesDbHelper(app, text.getAbsolutePath()).checkDatabase());
    }

    @Test
    public void callsHelperReadsAnIosCallsDatabase() {
        // Two calls share +15550001, so 3 calls come from 2 distinct addresses.
        File file = Host.callsDb(dir,
                "INSERT INTO call (ROWID, address, date) VALUES (1, '+15550001', 10), (2, '+15550001', 20), (3, '+15550002', 30)");
        CallsDbHelper helper = new CallsDbHelper(app, file.getAbsolutePath());

        assertTrue(helper.checkDatabase());
        // Schema 0 is the layout with a call table.
        assertEquals(0, helper.getSchema());
        // getNumCalls takes a table name, not SQL.
        assertEquals(3, helper.getNumCalls("call"));
        assertEquals(2, helper.getNumAddress("SELECT COUNT(DISTINCT address) FROM call"));
        Cursor calls = helper.getCalls("SELECT address, date FROM call ORDER BY date DESC");
        // The cursor comes back on its first row, and date 30 sorts first in descending order.
        assertEquals("+15550002", calls.getString(0));
        assertNull(helper.getCalls("SELECT nothing FROM call"));
        // Bad SQL gives -1 from the counts and null from getCalls.
        assertEquals(-1, helper.getNumAddress("SELECT COUNT(*) FROM nothing"));
        assertEquals(-1, helper.getNumCalls("nothing"));
        helper.close();
    }

    /** Exactly one of the two call tables: ZCALLRECORD alone is the newer schema, both or neither is rejected. */
    @Test
    public void callsHelperTellsTheSchemas() {
        // ZCALLRECORD alone gives schema 1.
        File newer = Host.database(new File(dir, "newer.db"), Arrays.asList("CREATE TABLE ZCALLRECORD (Z_PK INTEGER)"));
        CallsDbHelper helper = new CallsDbHelper(app, newer.getAbsolutePath());
        assertTrue(helper.checkDatabase());
        assertEquals(1, helper.getSchema());

        File both = Host.database(new File(dir, "both.db"),
                Arrays.asList("CREATE TABLE ZCALLRECORD (Z_PK INTEGER)", "CREATE TABLE call (ROWID INTEGER)"));
        assertFalse(new CallsDbHelper(app, both.getAbsolutePath()).checkDatabase());
        File neither = Host.database(new File(dir, "neither.db"), Arrays.asList("CREATE TABLE chat (ROWID INTEGER)"));
        assertFalse(new CallsDbHelper(app, neither.getAbsolutePath()).checkDatabase());
    }

    /** Conversations of one contact name become one entry, with all its addresses and their summed count. */
    @Test
    public void contactsMergeByName() {
        SmsContacts contacts = new SmsContacts();
        contacts.addContact("Alice", "+15550001", 2);
        contacts.addContact("+15550002", "+15550002", 1);
        contacts.addContact("Alice", "alice@example.com", 3);

        // Three additions make two entries, because both Alice calls merge.
        assertEquals(2, contacts.size());
        // Alice was added first but is read at index 1, so the list is not kept in insertion
        // order.
        SmsContact alice = contacts.get(1);
        assertEquals("Alice", alice.getName());
        // Counts add up, 2 + 3 = 5, and the addresses are kept as a set.
        assertEquals(Integer.valueOf(5), alice.getCount());
        assertEquals(new HashSet<>(Arrays.asList("+15550001", "alice@example.com")), alice.getAddresses());
    }
}
