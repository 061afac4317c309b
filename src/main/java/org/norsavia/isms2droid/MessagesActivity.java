/*
 * Copies messages from an SQLite file named messages.db in the app's cache directory into the
 * device SMS store, optionally limited to the addresses in the importList extra. onCreate reads
 * the countMsgs and importList extras, loads ads and prepares the notification; the first onStart
 * runs one ImportDbTask with the list. The task counts matching messages and reads them in chunks
 * of 500 rows. It turns each row into an SmsMessage with converted dates and attachment names, and
 * inserts it into the sent box or the inbox. Progress and a messages-per-second rate go to the
 * screen and notification, and onPostExecute resets status_import, sets the result and finishes.
 */
package org.norsavia.isms2droid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;

public class MessagesActivity extends Activity {
    /**
     * Addresses to import, from the importList extra; null means every address is imported.
     */
    ArrayList <String> importList;
    /**
     * Expected total from the countMsgs extra, used only until doProgress replaces it with the
     * counted rows.
     */
    Integer countMsgs;
    Context context = this;
    SharedPreferences settings;
    public static final String STATUS_IMPORT = "status_import";
    private Tracker mTracker;
    private static final String STR_DB = "Database";
    private static final String STR_IMPORT = "Import";
    private static final String STR_START = "Start";
    private static final String STR_STOP = "Stop";
    private static final String LOG_TAG = "org.norsavia.isms2droid";
    /**
     * The same notification id is used to post progress in doProgress and to cancel the
     * notification in onPostExecute.
     */
    private Integer NOTIFICATION_IMPORT = 1;
    private NotificationManager mNotificationManager;
    Notification.Builder mNotification;
    Activity mActivity;
    /**
     * Null until the first onStart, so returning to the activity does not start a second import.
     */
    ImportDbTask mImportTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iSMS2droid application = (iSMS2droid) getApplication();
        mActivity = this;

        Intent intent = getIntent();
        countMsgs = intent.getIntExtra("countMsgs",0);
        importList = intent.getStringArrayListExtra("importList");

        setContentView(R.layout.activity_messages);
        if ( getActionBar() != null ) {
            getActionBar().show();
        }

        Logger.init(LOG_TAG);

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mTracker = application.getDefaultTracker();

        // Create ad view
        AdView adViewTop = (AdView) findViewById(R.id.adImportTop);
        AdView adViewBottom = (AdView) findViewById(R.id.adImportBottom);
        AdRequest adRequestImportTop = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        AdRequest adRequestImportBottom = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        adViewTop.loadAd(adRequestImportTop);
        adViewBottom.loadAd(adRequestImportBottom);

        // Set up notifications
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotification = new Notification.Builder(context);
        // Built once here and updated by doProgress for each message; it is ongoing, so it stays
        // until onPostExecute cancels it.
        mNotification
            .setContentTitle("Importing messages...")
            .setContentText("0%")
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setSmallIcon(R.mipmap.ic_stat_app)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_stat_app))
            .setUsesChronometer(true)
            .setOngoing(true);
    }

    @Override
    public void onPause() {
        ((AdView) findViewById(R.id.adImportTop)).pause();
        ((AdView) findViewById(R.id.adImportBottom)).pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        ((AdView) findViewById(R.id.adImportTop)).loadAd(new AdRequest.Builder().build());
        ((AdView) findViewById(R.id.adImportBottom)).loadAd(new AdRequest.Builder().build());
        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();
        // Started by the first onStart only, so leaving and returning does not import the messages
        // again; the manifest keeps the activity when the device turns.
        if (mImportTask == null) {
            mImportTask = new ImportDbTask(countMsgs);
            mImportTask.execute(importList);
        }
    }

    /**
     * The single list parameter is importList, progress values are 1-based message positions, and
     * the result is null on success or the exception text on failure.
     */
    private class ImportDbTask extends AsyncTask<ArrayList<String>, Integer, String> {
        ProgressBar progressBar;
        TextView progressText;
        TextView rateText;
        private int maxCount;
        /**
         * Set when the task is constructed in onStart; the message rate is measured from this
         * moment.
         */
        long timeStart = System.currentTimeMillis();
        /**
         * Written on the background thread every 50 messages and read by onProgressUpdate; it
         * stays 0 until at least one whole second has passed.
         */
        long msgRate = 0;

        // Set max count with constructor
        private ImportDbTask(Integer mCount) {
            maxCount = mCount;
        }

        /**
         * Zero is returned unchanged. A value with more than 9 digits is first divided by
         * 1000000000, and a shorter one is used as is; 978307200 is then added and the sum is
         * turned into milliseconds. For example, 500000000 has 9 digits and becomes (500000000 +
         * 978307200) * 1000 = 1478307200000.
         */
        private Long convertIosDate (Long iDate) {
            if (iDate == 0) { return iDate; }
            // Hopefully someone has a better way to detect how to handle these.
            if (String.valueOf(iDate).length() > 9) {
                iDate = iDate / 1000000000 + 978307200;
            } else {
                iDate = iDate + 978307200;
            }
            return iDate*1000;
        }

        /**
         * Reads the row by column index: 0 rowid, 1 address, 2 text, 3 service center, 4 subject,
         * 5 date, 6 delivery date (stored as date sent), 7 from-me flag, 8 read flag, 9 attachment
         * flag. Null text columns become empty strings.
         */
        private void createSms(Cursor msgCurs, ArrayList <String> myAddresses) {

            SmsMessage msg = new SmsMessage();

            String addy = msgCurs.getString(1);

            // With a list, rows whose address is not in it are dropped here as well as in the
            // query; with null every row passes.
            if (myAddresses == null || myAddresses.contains(addy)) {
                msg.setAddress(addy);

                String val;
                if (msgCurs.getString(3) == null) {
                    val = "";
                } else {
                    val = msgCurs.getString(3);
                }
                msg.setServiceCenter(val);

                if (msgCurs.getString(4) == null) {
                    val = "";
                } else {
                    val = msgCurs.getString(4);
                }
                msg.setSubject(val);

                msg.setDate(convertIosDate(msgCurs.getLong(5)));
                msg.setDateSent(convertIosDate(msgCurs.getLong(6)));

                msg.setSent(msgCurs.getInt(7) == 1);
                msg.setRead(msgCurs.getInt(8) == 1);

                if (msgCurs.getString(2) == null) {
                    val = "";
                } else {
                    val = msgCurs.getString(2);
                }

                // Replace attachments, attachment names
                if (val != null && msgCurs.getInt(9) == 1) {
                    // Only rows whose attachment flag is 1 trigger the per-message attachment
                    // lookup, which opens the database again.
                    val = replaceAttachments(val, msgCurs.getInt(0));
                }

                msg.setBody(val);
                putSms(msg);
            }
        }

        /**
         * Runs on the background thread for every message; the notification shows the rounded
         * percent, so 250 of 1000 gives 25%.
         */
        private void doProgress(int max, int value) {
            maxCount = max;
            progressBar.setMax(max);
            publishProgress(value);

            float percent = value * 1.0f / max * 100;
            mNotification
                    .setProgress(max, value, false)
                    .setContentText(Math.round(percent)+"%");
            mNotificationManager.notify( NOTIFICATION_IMPORT, mNotification.build());
        }

        /**
         * Builds an optional address filter, counts the matching rows, then pages through them and
         * inserts each one. It always returns null, and errors surface as exceptions.
         */
        private String importDb(ArrayList<String> myAddresses, ImportDbTask task) throws IOException {
            String dbName = "messages.db";
            String msgQuery;
            String msgLimiter = "";
            SQLiteDatabase db;

            // Open db file
            db = SQLiteDatabase.openDatabase(
                    context.getCacheDir().getAbsolutePath() + "/" + dbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);

            // Set up address limiter, quotes in addresses are escaped
            if (myAddresses != null) {
                if (!myAddresses.isEmpty()) {
                    StringBuilder strBuilder = new StringBuilder();
                    // Each single quote is doubled so every address stays inside its SQL string
                    // literal: ["123", "a'b"] gives WHERE handle.id IN ('123', 'a''b').
                    strBuilder.append(String.valueOf(myAddresses.get(0)).replace("'", "''"));
                    for (int i = 1; i < myAddresses.size(); i++) {
                        strBuilder.append("', '");
                        strBuilder.append(String.valueOf(myAddresses.get(i)).replace("'", "''"));
                    }
                    msgLimiter = " WHERE handle.id IN ('" + strBuilder.toString() + "')";
                }
            }

            Integer ccount = 0;
            // Without a filter, the LEFT JOIN also counts messages with no matching handle; those
            // rows are skipped later but still count toward progress.
            Cursor countCurs = db.rawQuery(
                    "SELECT COUNT(*) FROM message LEFT JOIN handle ON message.handle_id=handle.rowid" + msgLimiter, null);
            countCurs.moveToFirst();
            ccount = countCurs.getInt(0);
            countCurs.close();

            // Sends the matching-message count as custom metric 3.
            mTracker.send(new HitBuilders.EventBuilder()
                            .setCustomMetric(3, ccount)
                            .build()
            );

            // Cycle through the db in chunks
            Integer cLimit = 0;
            // With 1200 matching rows the loop reads offsets 0, 500 and 1000, then stops when
            // cLimit reaches 1500. With exactly 1000 rows it also reads offset 1000, which returns
            // no rows.
            Integer chunk = 500;
            Integer progress = 0;
            Boolean runonce = true;
            while (cLimit <= ccount || runonce) {
                runonce = false;

                // Column order must match the indexes read in createSms; LIMIT offset,count
                // selects one chunk.
                msgQuery = "SELECT message.rowid, handle.id, message.text, message.service_center, " +
                        " message.subject, message.date, message.date_delivered, message.is_from_me, message.is_read, message.cache_has_attachments" +
                        " FROM message LEFT JOIN handle ON handle.rowid = message.handle_id " + msgLimiter +
                        " LIMIT " + cLimit + "," + chunk;

                Cursor msgCurs = db.rawQuery(msgQuery, null);
                // The offset advances right after the query, so the while test sees the start of
                // the next chunk.
                cLimit += chunk;

                for (msgCurs.moveToFirst(); !msgCurs.isAfterLast(); msgCurs.moveToNext()) {
                    progress++;

                    // Recalculate the message rate based on actual time it took to process
                    if (progress%50 == 0) {
                        long timeCurrent = System.currentTimeMillis();
                        // Elapsed time is cut to whole seconds: 500 messages after 20 seconds
                        // gives a rate of 25, and integer division drops any fraction.
                        long timeElapsed = (timeCurrent-timeStart)/1000;
                        if (timeElapsed > 0) {
                            msgRate = progress/timeElapsed;
                        }
                    }
                    task.doProgress(ccount, progress);
                    // Messages without a handle address are skipped after progress is counted, so
                    // the bar still reaches the total.
                    if (msgCurs.getString(1) == null) continue;
                    createSms(msgCurs, myAddresses);
                }
                // Each chunk's cursor is closed before the next query, so only one chunk is held
                // at a time.
                msgCurs.close();

                // Releases all the db memory
                SQLiteDatabase.releaseMemory();
            }
            db.close();
            return null;
        }

        /**
         * Sent messages go to the sent box and all others to the inbox; every row is marked seen
         * and tagged with this app as its creator. Android accepts these writes only while this
         * app is the default SMS app.
         */
        private void putSms(SmsMessage msg) {
            final ContentValues values = new ContentValues();

            values.put("creator", "org.norsavia.isms2droid");
            values.put("body", msg.getBody());
            values.put("service_center", msg.getServiceCenter());
            values.put("address", msg.getAddress());
            values.put("subject", msg.getSubject());
            values.put("date", msg.getDate());
            values.put("date_sent", msg.getDateSent());
            values.put("seen", 1);
            values.put("read", msg.isRead() ? 1 : 0);

            if (msg.isSent()) {
                context.getContentResolver().insert(
                        Telephony.Sms.Sent.CONTENT_URI, values);
            } else {
                context.getContentResolver().insert(
                        Telephony.Sms.Inbox.CONTENT_URI, values);
            }
        }

        private String replaceAttachments(String msgText, Integer rowId) {
            String attachName;
            String dbName = "messages.db";
            SQLiteDatabase db;
            String returnVal = msgText;

            db = SQLiteDatabase.openDatabase(
                    context.getCacheDir().getAbsolutePath() + "/" + dbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);

            Cursor attachCurs = db.rawQuery(
                    "SELECT transfer_name FROM attachment LEFT JOIN message_attachment_join ON message_attachment_join.attachment_id = attachment.rowid WHERE message_attachment_join.message_id = " +
                            String.valueOf(rowId), null);

            // Each attachment replaces the next placeholder character in turn
            for (attachCurs.moveToFirst(); !attachCurs.isAfterLast(); attachCurs.moveToNext()) {
                attachName = attachCurs.getString(0);
                String replacement =  "[Attachment: " + attachName + "]";
                returnVal = returnVal.replaceFirst("\uFFFC", replacement);
            }
            attachCurs.close();
            db.close();
            return returnVal;
        }

        /**
         * arrays[0] is the importList given to execute, possibly null. A failure partway leaves
         * the messages already inserted in place.
         */
        protected String doInBackground(ArrayList<String>... arrays) {

            try {
                // A failure is logged and handed to onPostExecute, which reports it to the caller.
                importDb(arrays[0], this);
            } catch (Exception e) {
                Logger.e(e, "Exception while import database");
                return e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(STR_DB)
                            .setAction(STR_IMPORT)
                            .setLabel(STR_STOP)
                            .setNonInteraction(true)
                            .build()
            );

            // Cancel notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_IMPORT);

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(STATUS_IMPORT, 0);
            editor.apply();

            Intent data = new Intent();
            // The data URI is "OK" in both outcomes, so callers tell success from failure by the
            // result code.
            data.setData(Uri.parse("OK"));
            // result is null after a complete import, else the error that stopped it.
            setResult(result == null ? Activity.RESULT_OK : Activity.RESULT_FIRST_USER, data);
            mActivity.finish();
        }

        @Override
        protected void onPreExecute() {

            mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(STR_DB)
                            .setAction(STR_IMPORT)
                            .setLabel(STR_START)
                            .setNonInteraction(true)
                            .build()
            );

            // Runs on the main thread before doInBackground, so the views are bound before the
            // first doProgress uses progressBar.
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            progressText = (TextView) findViewById(R.id.progressText);
            rateText = (TextView) findViewById(R.id.rateText);
            progressBar.setProgress(0);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // With progress 250 and maxCount 1000 the text reads "Message 250 of 1000 (25%)", and
            // the latest rate is shown below it.
            progressBar.setProgress(progress[0]);
            float percent = progress[0] * 100.0f / maxCount;
            progressText.setText("Message " + progress[0] + " of " + maxCount + " (" + Math.round(percent) + "%)");
            rateText.setText(String.valueOf(msgRate)+" messages per second");
        }
    }
}
