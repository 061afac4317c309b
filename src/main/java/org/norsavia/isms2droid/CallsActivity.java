/*
 * Copies call records from an SQLite file named calls.db in the app's cache directory into the
 * device call log, showing progress on screen and in an ongoing notification. onCreate reads the
 * expected total from the countCalls extra, loads the two ad banners and prepares the notification
 * builder. The first onStart then launches one ImportDbTask. The task reads every row of the call
 * table on a background thread, reports each row through doProgress and inserts each row that has
 * an address. When it ends, onPostExecute sends an analytics event, cancels the notification,
 * resets the status_import preference to 0, sets the activity result and finishes.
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
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.orhanobut.logger.Logger;

import java.io.IOException;

public class CallsActivity extends Activity {

    Context context = this;
    SharedPreferences settings;
    /**
     * Preference key that onPostExecute sets back to 0 once the import ends, whether it succeeded
     * or not.
     */
    public static final String STATUS_IMPORT = "status_import";
    private Tracker mTracker;
    private static final String STR_DB = "Database";
    private static final String STR_IMPORT = "Import";
    private static final String STR_START = "Start";
    private static final String STR_STOP = "Stop";
    private static final String LOG_TAG = "org.norsavia.isms2droid";
    /**
     * Notification id shared by doProgress, which posts each update under it, and onPostExecute,
     * which cancels it, so both must use the same value.
     */
    private Integer NOTIFICATION_IMPORT = 1;
    private NotificationManager mNotificationManager;
    /**
     * Built once in onCreate and then changed by doProgress on every row before being reposted, so
     * onCreate must run before the task starts.
     */
    Notification.Builder mNotification;
    Activity mActivity;
    /**
     * Expected number of calls passed by the caller; the task uses it only until doProgress
     * replaces it with the row count read from the database.
     */
    Integer countCalls;
    /**
     * Stays null until the first onStart creates the task, which is what keeps a later onStart
     * from starting another import.
     */
    ImportDbTask mImportTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iSMS2droid application = (iSMS2droid) getApplication();
        mActivity = this;
        // A missing extra gives 0, which matters only for display until the first doProgress call
        // sets the real count.
        countCalls = getIntent().getIntExtra("countCalls",0);
        setContentView(R.layout.activity_calls);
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
        // The builder is ongoing, so the notification stays until onPostExecute cancels it, and
        // its chronometer shows how long the import has been running.
        mNotification = new Notification.Builder(context);
        mNotification
            .setContentTitle("Importing calls...")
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

    /**
     * Each resume requests new ads for both banners, pairing with the pause calls in onPause.
     */
    @Override
    public void onResume() {
        ((AdView) findViewById(R.id.adImportTop)).loadAd(new AdRequest.Builder().build());
        ((AdView) findViewById(R.id.adImportBottom)).loadAd(new AdRequest.Builder().build());
        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();
        // The import task is started by the first onStart only, so leaving and returning does not
        // import the calls again; the manifest keeps the activity when the device turns. The task
        // finishes this activity when it completes. The string argument is never read by
        // doInBackground.
        if (mImportTask == null) {
            mImportTask = new ImportDbTask(countCalls);
            mImportTask.execute("dummy");
        }
    }

    /**
     * The string parameter is unused, progress values are 1-based row positions, and the result is
     * null on success or the exception text on failure. maxCount is written by doProgress on the
     * background thread and read by onProgressUpdate on the main thread.
     */
    private class ImportDbTask extends AsyncTask<String, Integer, String> {
        ProgressBar progressBar;
        TextView progressText;
        private int maxCount;

        // Set max count with constructor
        private ImportDbTask(Integer mCount) {
            maxCount = mCount;
        }

        private void createCall(Cursor callCurs) {
            // Column 4 (flags) decides the type by parity: an even value such as 4 becomes an
            // incoming call and an odd value such as 5 an outgoing one, so no other call type is
            // ever written.
            Integer callType;

            // Setup variables for creating call log entries
            if (callCurs.getInt(4) % 2 ==0) {
                callType = CallLog.Calls.INCOMING_TYPE;
            } else {
                callType = CallLog.Calls.OUTGOING_TYPE;
            }

            ContentValues values = new ContentValues();

            values.put(CallLog.Calls.NUMBER, callCurs.getString(1));
            // The source date is in seconds and the call log stores milliseconds, so 1500000000
            // becomes 1500000000000.
            values.put(CallLog.Calls.DATE, callCurs.getLong(2) * 1000);
            values.put(CallLog.Calls.DURATION, callCurs.getString(3));
            values.put(CallLog.Calls.TYPE, callType);
            // A row marked read in the source (column 9 equal to 1) is stored as not new; any
            // other value marks the call as new.
            values.put(CallLog.Calls.NEW, callCurs.getInt(9) == 1 ? 0 : 1);

            // Without call log write permission the insert throws SecurityException; it is logged,
            // only this row is lost, and the loop goes on.
            try {
                context.getContentResolver().insert(
                    CallLog.Calls.CONTENT_URI, values);
            } catch (SecurityException e) {
                Logger.e(e, "Failed to write to call log");
            }
        }

        /**
         * Called on the background thread for every row. publishProgress hands the value to
         * onProgressUpdate on the main thread, while the notification is rebuilt here: for value
         * 25 of max 200 the percent is 12.5, shown as 13%.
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
         * Opens the cache copy read-only and counts the rows first, so the progress maximum is
         * known before the walk. It then inserts row by row, always returns null, and lets
         * failures surface as exceptions.
         */
        private String importDb(ImportDbTask task) throws IOException {
            String dbName = "calls.db";
            String callQuery;
            SQLiteDatabase db;

            // Open db file
            db = SQLiteDatabase.openDatabase(
                    context.getCacheDir().getAbsolutePath() + "/" + dbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);

            // This count, not the countCalls extra, becomes the maximum given to every doProgress
            // call.
            Integer ccount = 0;
            Cursor countCurs = db.rawQuery(
                    "SELECT COUNT(*) FROM call", null);
            countCurs.moveToFirst();
            ccount = countCurs.getInt(0);
            countCurs.close();

            // createCall reads these columns by index (1 address, 2 date, 3 duration, 4 flags, 9
            // read), so their order here must stay in step with it.
            callQuery = "SELECT call.rowid, call.address, call.date, call.duration, " +
                    " call.flags, call.id, call.name, call.country_code, call.network_code, call.read" +
                    " FROM call";
            Cursor callCurs = db.rawQuery(callQuery, null);

            Integer progress = 0;
            try {
                for (callCurs.moveToFirst(); !callCurs.isAfterLast(); callCurs.moveToNext()) {
                    // The counter rises before the empty-address check, so skipped rows still
                    // advance progress and the bar can reach the total.
                    progress++;
                    task.doProgress(ccount, progress);
                    
                    // Skip call with empty address
                    if (callCurs.getString(1) == null) continue;

                    createCall(callCurs);
                }

                // Releases all the db memory
                SQLiteDatabase.releaseMemory();
            } finally {
                // Closing in finally releases the cursor and the database even when an insert
                // throws a runtime exception.
                callCurs.close();
                db.close();
            }
            return null;
        }

        /**
         * Any exception, such as a missing or unreadable calls.db, ends the import early; calls
         * inserted before it stay in the call log.
         */
        protected String doInBackground(String... params) {
            try {
                // A failure is logged and handed to onPostExecute, which reports it to the caller.
                importDb(this);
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

            // apply writes the reset in the background without blocking the main thread.
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(STATUS_IMPORT, 0);
            editor.apply();

            Intent data = new Intent();
            // The data URI is "OK" in both outcomes, so callers must read the result code to tell
            // success from failure.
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

            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            progressText = (TextView) findViewById(R.id.progressText);
            progressBar.setProgress(0);
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onProgressUpdate(Integer... progress) {
            progressBar.setProgress(progress[0]);
            float percent = progress[0] * 100.0f / maxCount;
            progressText.setText("Call " + progress[0] + " of " + maxCount + " (" + Math.round(percent) + "%)");
        }
    }
}
