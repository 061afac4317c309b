package org.norsavia.isms2droid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** What the tests do in the host's place: databases to pick, the picker's row, waiting, dialogs. */
final class Host {
    private Host() {
    }

    /** An iOS-style sms.db holding the rows that the statements insert. */
    static File messagesDb(File dir, String... inserts) {
        return database(new File(dir, "sms.db"), Arrays.asList(
                "CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id TEXT)",
                "CREATE TABLE message (ROWID INTEGER PRIMARY KEY, text TEXT, service_center TEXT, subject TEXT,"
                        + " date INTEGER, date_delivered INTEGER, is_from_me INTEGER, is_read INTEGER,"
                        + " cache_has_attachments INTEGER, handle_id INTEGER)",
                "CREATE TABLE attachment (ROWID INTEGER PRIMARY KEY, transfer_name TEXT, filename TEXT, mime_type TEXT)",
                "CREATE TABLE message_attachment_join (message_id INTEGER, attachment_id INTEGER)"), inserts);
    }

    /** An iOS-style call_history.db holding the rows that the statements insert. */
    static File callsDb(File dir, String... inserts) {
        return database(new File(dir, "call_history.db"), Arrays.asList(
                "CREATE TABLE call (ROWID INTEGER PRIMARY KEY, address TEXT, date INTEGER, duration INTEGER,"
                        + " flags INTEGER, id INTEGER, name TEXT, country_code TEXT, network_code TEXT, read INTEGER)"), inserts);
    }

    static File database(File file, List<String> schema, String... inserts) {
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : schema) db.execSQL(sql);
        for (String sql : inserts) db.execSQL(sql);
        db.close();
        return file;
    }

    /** Opens the real file picker from the app's intent, clicks the file's row, returns the result. */
    static Intent pick(Intent pickerIntent, String fileName) {
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pickerIntent).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(android.R.id.list);
        View row = waitFor(() -> rowOf(list, fileName));
        row.performClick();
        assertNotNull("picker did not finish", shadowOf(picker).getResultIntent());
        return shadowOf(picker).getResultIntent();
    }

    /** The picker's answer for a file, as FilePickerActivity gives it. */
    static Intent picked(File file) {
        return new Intent().setData(Uri.parse("content://org.norsavia.isms2droid.provider/root" + file.getAbsolutePath()));
    }

    private static View rowOf(RecyclerView list, String fileName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(android.R.id.text1);
            if (name != null && fileName.equals(name.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Runs the main looper, letting background work go on, until the supplier gives a value. */
    static <T> T waitFor(Supplier<T> value) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
        return null;
    }

    /** Waits for the activity to finish and hands its result to the activity that started it. */
    static void returnResult(Activity caller, Intent started, Activity finishing) {
        waitFor(finishing::isFinishing);
        shadowOf(caller).receiveResult(started, shadowOf(finishing).getResultCode(), shadowOf(finishing).getResultIntent());
    }

    /** Leaves the running screen and comes back, then turns the device; the import must not start again. */
    static <T extends Activity> T leaveReturnAndTurn(ActivityController<T> controller) {
        controller.pause().stop().restart().start().resume();
        RuntimeEnvironment.setQualifiers("+land");
        return controller.configurationChange().get();
    }

    /** Answers Dexter's permission request as the user would: denied. */
    static void denyPermission(String permission) {
        Intent request = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        dexter.onRequestPermissionsResult(42, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        ShadowAlertDialog shadow = shadowOf(dialog);
        return String.valueOf(shadow.getMessage());
    }
}
