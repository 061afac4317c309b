/*
 * Runs the start screen, where buttons launch a messages import, a calls import, a wipe of the SMS
 * store, a rating dialog and a donation flow; their results come back through onActivityResult,
 * keyed by the RESPONSE_ request codes. A picked database file is copied into the cache directory,
 * opened read-only and counted, and a confirmation dialog then passes the counts on to
 * MessagesActivity or CallsActivity. The messages import and the wipe need this app to hold the
 * default SMS role. The STATUS_IMPORT preference marks a running messages import, and
 * resetDefaultSmsApp hands the role back to the package saved in onCreate only while that flag
 * reads 0. Billing, analytics, ads and app indexing are set up from onCreate, and the billing
 * pieces are torn down in onDestroy.
 */
package org.norsavia.isms2droid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.androidsx.rateme.RateMeDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.norsavia.isms2droid.util.IabBroadcastReceiver;
import org.norsavia.isms2droid.util.IabHelper;
import org.norsavia.isms2droid.util.IabResult;
import org.norsavia.isms2droid.util.Inventory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IabBroadcastListener so that receivedBroadcast is called by the IabBroadcastReceiver,
 * which setupGoogleServices registers once billing setup finishes.
 */
public class MainActivity extends Activity implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Handed to Logger.init in onCreate, which runs before any other Logger call made by this
     * activity.
     */
    private static final String LOG_TAG = "org.norsavia.isms2droid";

    /**
     * Intent extra keys read by the import activities. COUNT_MSGS and COUNT_CALLS carry totals as
     * int, while COUNT_THREADS is sent as an empty string list on the import-all path.
     */
    public static final String COUNT_MSGS = "countMsgs";
    public static final String COUNT_CALLS = "countCalls";
    public static final String COUNT_THREADS = "countThreads";
    /**
     * Preference key holding 1 from the moment the messages button is pressed and 0 once that flow
     * is left in this activity. Every read passes a default of 0, so a missing key counts as idle.
     */
    public static final String STATUS_IMPORT = "status_import";

    /**
     * Request codes for startActivityForResult and startIntentSenderForResult. They must stay
     * distinct, because onActivityResult picks its branch by comparing against them one by one.
     */
    public static final int RESPONSE_BILLING = 1001;
    public static final int RESPONSE_FILEPICKER_MESSAGES = 1002;
    public static final int RESPONSE_FILEPICKER_CALLS = 1003;
    public static final int RESPONSE_SMSAPP = 1004;
    public static final int RESPONSE_SMSAPP_RESET = 1005;
    public static final int RESPONSE_SMSAPP_RESET_EXIT = 1006;
    public static final int RESPONSE_IMPORT_MESSAGES = 1007;
    public static final int RESPONSE_IMPORT_CALLS = 1008;
    public static final int RESPONSE_SMSWIPE = 1009;

    /**
     * Category, action and label strings for analytics event hits. They serve as labels only and
     * drive no control flow.
     */
    private static final String STR_BUTTON = "Button";
    private static final String STR_MAIN = "Main";
    private static final String STR_CACHE = "Cache";
    private static final String STR_FAILED = "Failed";
    private static final String STR_SUCCESS = "Success";
    private static final String STR_DB = "Database";
    private static final String STR_CHECK = "Check";
    private static final String STR_EMPTY = "Empty";
    private static final String STR_INVALID = "Invalid";
    private static final String STR_THREADS = "Threads";
    private static final String STR_ALL = "Import All";
    private static final String STR_SELECT = "Select by Contact";
    private static final String STR_CANCEL = "Cancel";
    private static final String STR_CALLS = "Calls";
    private static final String STR_IMPORT = "Import";
    private static final String STR_BILLING = "Billing";
    private static final String STR_DONATE = "Donate";
    private static final String STR_START = "Start";
    private static final String STR_RATE = "Rate";
    private static final String STR_DSMSA = "DefaultSmsApp";
    private static final String STR_CHANGE = "Change";
    private static final String STR_NOTNEED = "NotNeeded";
    private static final String STR_WIPE= "Wipe";
    private static final String STR_ONEXIT = "OnExit";

    /**
     * Text of the error dialog shown when the database opens but a follow-up count or thread query
     * fails. All three version-error helpers use it.
     */
    private static final String STR_E_IOSVER = "This database is from an unsupported iOS version!";
    private static final String STR_E_DBFILE = "Could not open SQLite database";

    /**
     * Built in setupGoogleServices, which runs from onCreate. onStart connects it and onStop
     * disconnects it, so the lifecycle order guarantees it exists before use.
     */
    private GoogleApiClient client;

    /**
     * Set to null in onDestroy. Both billing listeners check it and stop early, so callbacks that
     * arrive after teardown do nothing.
     */
    IabHelper mHelper;
    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Filled in by mServiceConn once the bind from setupGoogleServices completes, and null before
     * that or after a disconnect.
     */
    IInAppBillingService mService;
    /**
     * Set by mGotInventoryListener when the purchase list is non-empty. No method here reads it.
     */
    boolean mHasDonated = false;
    /**
     * Becomes true only when IabHelper setup reports success. It gates both the inventory query
     * and the donate flow.
     */
    boolean mIsIabSupported = false;

    /**
     * Assigned in onCreate. Every read and write of STATUS_IMPORT, and the saved previous SMS app,
     * go through it.
     */
    SharedPreferences settings;

    Context context = this;

    private Tracker mTracker;

    /**
     * Package that held the SMS role before this app took it. onCreate loads it or saves it once,
     * and resetDefaultSmsApp asks the system to switch back to it.
     */
    private String defaultSmsApp = null;

    /**
     * Bound in setupGoogleServices. The raw binder is wrapped by Stub.asInterface so that the
     * donate and inventory code can call the billing service directly.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Runs after queryInventoryAsync completes. It returns if the helper was disposed or the query
     * failed; otherwise it asks the service directly for owned in-app items.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) return;

                    // Is it a failure?
                    if (result.isFailure()) {
                        Logger.d("Failed to query inventory: " + result);
                        return;
                    }

                    Logger.d("Query inventory was successful.");

                    // Check for items we own
                    try {
                        // Uses billing API version 3 and the item type "inapp". A null
                        // continuation token requests the first page of owned items.
                        Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
                        // A RESPONSE_CODE other than 0 leaves mHasDonated unchanged and logs
                        // nothing.
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList   ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            // Any owned item counts, whichever SKU it is. For example, a list
                            // holding just "donate_02" sets the flag to true.
                            if (ownedSkus != null && ownedSkus.size() > 0) {
                                mHasDonated = true;
                                Logger.d("User has donated");
                            } else {
                                Logger.d("User has not donated");
                            }
                        }
                    } catch (RemoteException e) {
                        Logger.e(e, "Failed to fetch purchases");
                    }
                }
            };

    /**
     * Copies the picked file to <cacheDir>/<name>.db, so "messages" becomes cache/messages.db.
     * That is the fixed path LoadThreadsTask opens later. Then it dispatches to the check that
     * matches the name; a name other than "messages" or "calls" is copied and not checked.
     */
    private void cacheDbFile(String name, Uri uri){
        String path = uri.getPath();
        String cachePath = context.getCacheDir().getAbsolutePath()+"/"+name+".db";

        File from = new File(path);
        File to = new File(cachePath);

        try {
            // Copying into the cache keeps later queries off the external file. An IOException
            // from the copy ends the flow here, before any database is opened.
            FileUtils.copyFile(from, to);
        } catch (IOException e) {
            Logger.e(e, "Failed to copy file to cache directory");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(STR_DB)
                    .setAction(STR_CACHE)
                    .setLabel(STR_FAILED)
                    .build());

            // Each way out of the messages import before MessagesActivity starts clears the flag
            // that handleBtnStartMessages set, so resetDefaultSmsApp can hand the SMS role back.
            settings.edit().putInt(STATUS_IMPORT, 0).apply();
            showInfoDialog("Storage Error", "Could not cache the database, please move it to you phone's internal storage");
            return;
        }

        // The success event is sent only after the copy completed, since the catch above returns.
        Logger.d("Cached file from " + path + " to " + cachePath);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(STR_DB)
                .setAction(STR_CACHE)
                .setLabel(STR_SUCCESS)
                .build());

        // Parsing a bare absolute path gives a Uri whose getPath is that same path and whose last
        // segment is "messages.db" or "calls.db". The check methods use the last segment in the
        // "is empty!" message.
        Uri cacheUri = Uri.parse(cachePath);

        if (name.equals("messages")) {
            checkMessagesDbFile(cacheUri);
        } else if (name.equals("calls")) {
            checkCallsDbFile(cacheUri);
        }
    }

    /**
     * Validates the cached messages database in three steps: open it and count the rows of
     * "message", count distinct senders, then reject the file if empty. Each failure clears
     * STATUS_IMPORT and shows a dialog; success shows the import choice dialog with both counts as
     * text.
     */
    private void checkMessagesDbFile(Uri uri) {
        String path = uri.getPath();
        String filename = uri.getLastPathSegment();
        SQLiteDatabase db;
        Cursor c = null;
        String msg;
        long countMsgs;

        try {
            // NO_LOCALIZED_COLLATORS skips the Android locale collator setup, which would
            // otherwise look for an android_metadata table that a foreign database file lacks.
            db = SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // Get count of messages
            countMsgs = DatabaseUtils.queryNumEntries(db, "message");
            // Custom metric 1 records the message count; metric 2 below records the thread count.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCustomMetric(1, countMsgs)
                    .build());
        } catch (SQLiteException error) {
            Logger.e(error, "Could not open SQLite database");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(STR_DB)
                    .setAction(STR_CHECK)
                    .setLabel(STR_INVALID)
                    .build());

            String title = getResources().getString(R.string.err_db);
            msg = getResources().getString(R.string.err_encrypted);

            settings.edit().putInt(STATUS_IMPORT, 0).apply();
            showInfoDialog(title, msg);
            return;
        }

        // Get count of conversation threads
        long countThreads = 0;
        try {
            // Counts distinct handle_id values, so handle_id values 1, 1, 2 and 0 give 3. Zero is
            // counted like any other value. The result becomes maxCount for the LoadThreadsTask
            // progress bar.
            c = db.rawQuery("SELECT COUNT(*) FROM (SELECT DISTINCT handle_id FROM message)", null);
            c.moveToFirst();
            // getInt narrows the count to int before it is stored in the long.
            countThreads = c.getInt(0);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCustomMetric(2, countThreads)
                    .build());
        } catch (SQLiteException error) {
            Logger.e(error, "Could not get count of conversation threads from database");
            settings.edit().putInt(STATUS_IMPORT, 0).apply();

            // This runs on the UI thread when called from onActivityResult, and there
            // runOnUiThread executes the runnable at once, before the return below.
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            showMessagesIosVersionError();
                        }
                    }
            );

            return;
        } finally {
            // The finally block also runs after the catch returns, so the cursor and database are
            // closed on both paths before the empty check.
            if (c != null && !c.isClosed()) c.close();
            if (db.isOpen()) {
                db.close();
            }
        }

        // The empty case is tested only after both queries succeed. A file with zero messages
        // still reaches the thread query first.
        if (countMsgs == 0) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(STR_DB)
                    .setAction(STR_CHECK)
                    .setLabel(STR_EMPTY)
                    .build());

            String title = getResources().getString(R.string.err_db);
            msg = filename+" is empty!";

            settings.edit().putInt(STATUS_IMPORT, 0).apply();
            showInfoDialog(title, msg);
            return;
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(STR_DB)
                .setAction(STR_CHECK)
                .setLabel(STR_SUCCESS)
                .build());
        // The counts are passed as strings, and the dialog parses the message count back to int
        // for the intent extra.
        showOpenMessagesDbDialog(String.valueOf(countMsgs), String.valueOf(countThreads));
    }

    /**
     * Mirrors checkMessagesDbFile for the "call" table, grouped by address. It never touches
     * STATUS_IMPORT, because the calls flow does not take the SMS role. It records custom metrics
     * 5 and 6.
     */
    private void checkCallsDbFile(Uri uri) {
        String path = uri.getPath();
        String filename = uri.getLastPathSegment();
        SQLiteDatabase db;
        Cursor c = null;
        String msg;
        long countCalls;

        try {
            db = SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // Get count of calls
            countCalls = DatabaseUtils.queryNumEntries(db, "call");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCustomMetric(5, countCalls)
                    .build());
        } catch (SQLiteException error) {
            Logger.e(error, "Could not open SQLite database");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(STR_DB)
                    .setAction(STR_CHECK)
                    .setLabel(STR_INVALID)
                    .build());

            String title = getResources().getString(R.string.err_db);
            msg = getResources().getString(R.string.err_encrypted);

            showInfoDialog(title, msg);
            return;
        }

        // Get count of distinct addresses
        long countAddresses = 0;
        try {
            // SQL DISTINCT treats NULL as one value, so addresses A, A, B and NULL give 3. The
            // result is shown in the dialog as the number of contacts.
            c = db.rawQuery("SELECT COUNT(*) FROM (SELECT DISTINCT address FROM call)", null);
            c.moveToFirst();
            countAddresses = c.getInt(0);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCustomMetric(6, countAddresses)
                    .build());
        } catch (SQLiteException error) {
            Logger.e(error, "Could not get count of addresses from database");

            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            showCallsIosVersionError();
                        }
                    }
            );

            return;
        } finally {
            if (c != null && !c.isClosed()) c.close();
            if (db.isOpen()) {
                db.close();
            }
        }

        // As with messages, the empty check comes after the database is closed in the finally
        // block.
        if (countCalls == 0) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(STR_DB)
                    .setAction(STR_CHECK)
                    .setLabel(STR_EMPTY)
                    .build());

            String title = getResources().getString(R.string.err_db);
            msg = filename+" is empty!";

            showInfoDialog(title, msg);
            return;
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(STR_DB)
                .setAction(STR_CHECK)
                .setLabel(STR_SUCCESS)
                .build());
        showOpenCallsDbDialog(String.valueOf(countCalls), String.valueOf(countAddresses));
    }

    /**
     * Deletes depth-first. dir.list() returns null for a plain file, so the file is deleted
     * directly. The first child that fails stops the walk and returns false, leaving the remaining
     * entries and the directory itself in place.
     */
    public static boolean deleteDir(File dir) {
        String[] files = dir.list();
        if (files != null) {
            for (String file : files) {
                boolean success = deleteDir(new File(dir, file));
                if (!success) {
                    return false;
                }
            }
        }

        // Returns the deletion result of the directory itself, which can only succeed once its
        // children are gone.
        return dir.delete();
    }

    /**
     * The calls flow needs no SMS role. The permission check decides whether the file picker
     * opens.
     */
    private void handleBtnStartCalls() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(STR_MAIN)
                .setAction(STR_BUTTON)
                .setLabel(STR_CALLS)
                .build());
        checkCallPermissions();
    }

    /**
     * Queries five SKUs, builds two lists in step from the details JSON and shows them as a price
     * picker. It needs mIsIabSupported and a connected mService. A non-zero RESPONSE_CODE shows
     * nothing and logs nothing.
     */
    private void handleBtnStartDonate() {
        // A boxed Integer, so the comparison below uses equals against the boxed response code.
        final Integer RESPONSE_OK = 0;

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(STR_MAIN)
                .setAction(STR_BUTTON)
                .setLabel(STR_DONATE)
                .build());

        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("donate_01");
        skuList.add("donate_02");
        skuList.add("donate_03");
        skuList.add("donate_05");
        skuList.add("donate_10");

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        if (mIsIabSupported) {
            try {
                // Uses billing API version 3. The package name is given as a literal rather than
                // read from getPackageName().
                Bundle skusBundle = mService.getSkuDetails(3, "org.norsavia.isms2droid", "inapp", querySkus);
                Integer response = Integer.valueOf(skusBundle.getInt("RESPONSE_CODE"));
                if (response.equals(RESPONSE_OK)) {
                    Iterable<String> responseList = skusBundle.getStringArrayList("DETAILS_LIST");
                    ArrayList<HashMap<String, String>> skuResponseList = new ArrayList<>();
                    ArrayList<String> priceList = new ArrayList<>();

                    if (responseList != null) {
                        // The order of rows follows DETAILS_LIST, not skuList. An entry that fails
                        // to parse is left out of both lists together, so index i refers to the
                        // same SKU in priceList and skuResponseList, as showDonateDialog requires.
                        for (String thisResponse : responseList) {
                            try {
                                JSONObject object = new JSONObject(thisResponse);
                                String skuId = object.getString("productId");
                                String price = object.getString("price");

                                HashMap<String, String> skuValue = new HashMap<>();
                                skuValue.put("id", skuId);
                                skuValue.put("price", price);

                                skuResponseList.add(skuValue);
                                priceList.add(price);
                            } catch (JSONException e2) {
                                Logger.e(e2, "Could not get Details from SKU");
                            }
                        }

                        // An empty but non-null DETAILS_LIST still opens the dialog, just with no
                        // rows.
                        showDonateDialog(priceList, skuResponseList);

                    } else {
                        showInfoDialog("Google Play Error", "Could not load SKUs from Google Play Store.");
                    }
                }

            } catch (RemoteException e) {
                Logger.e(e, "Could not get SKU Details from Play Store");
            }
        } else {
            showInfoDialog("Google Play Error", "Your device does not support In-App Billing!");
        }
    }

    /**
     * Starts the messages flow. It needs the default SMS role before the file picker opens; when
     * the role is missing, the system change dialog's result comes back as RESPONSE_SMSAPP and
     * re-clicks this button.
     */
    private void handleBtnStartMessages() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(STR_MAIN)
                .setAction(STR_BUTTON)
                .setLabel("Messages")
                .build());

        // Mark the import as running, so the default SMS app is not reset meanwhile
        SharedPreferences.Editor editor = settings.edit();
        // onStop calls resetDefaultSmsApp whenever this activity leaves the screen, for example
        // behind the role dialog or the file picker. Setting the flag first keeps those calls from
        // handing the role away mid-flow.
        editor.putInt(STATUS_IMPORT, 1);
        editor.apply();

        if (!Telephony.Sms.getDefaultSmsPackage(context).equals("org.norsavia.isms2droid")) {
            Logger.d("iSMS2droid is not the default SMS app, asking to make it the default");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(STR_DSMSA)
                    .setAction(STR_CHANGE)
                    .setLabel(STR_START)
                    .build());

            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, "org.norsavia.isms2droid");

            // onActivityResult re-clicks btnStartMessages on RESULT_OK. This method runs again,
            // sets the flag once more and this time takes the picker branch.
            startActivityForResult(intent, RESPONSE_SMSAPP);
        } else {
            Logger.d("iSMS2droid is the default SMS app, not asking to make it the default");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(STR_DSMSA)
                    .setAction(STR_CHANGE)
                    .setLabel(STR_NOTNEED)
                    .build());

            // Call intent to select a DB file
            Intent i = new Intent(context, FilePickerActivity.class);
            // Single click returns a file on one tap, and the picker starts at the external
            // storage root.
            i.putExtra("nononsense.intent.SINGLE_CLICK", true);
            i.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());

            // The picked file comes back in onActivityResult under RESPONSE_FILEPICKER_MESSAGES,
            // where a cancel clears STATUS_IMPORT.
            startActivityForResult(i, RESPONSE_FILEPICKER_MESSAGES);
        }
    }

    /**
     * Builds and shows the rating dialog with the app icon and theme colours. No result is awaited
     * and no state changes.
     */
    private void handleBtnStartRate() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(STR_MAIN)
                .setAction(STR_BUTTON)
                .setLabel(STR_RATE)
                .build());

        RateMeDialog.Builder rmdBuilder = new RateMeDialog.Builder("org.norsavia.isms2droid",
                getString(R.string.app_name));
        rmdBuilder
                .showAppIcon(R.mipmap.ic_launcher)
                .setHeaderBackgroundColor(ContextCompat.getColor(context, R.color.primary))
                .setBodyBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
                .setBodyTextColor(ContextCompat.getColor(context, R.color.primary_text))
                .setRateButtonBackgroundColor(ContextCompat.getColor(context, R.color.primary))
                .setRateButtonPressedBackgroundColor(ContextCompat.getColor(context, R.color.primary_dark))
                .enableFeedbackByEmail("support@app.example");

        RateMeDialog rmd = rmdBuilder.build();
        rmd.show(getFragmentManager(), "custom-dialog");
    }

    /**
     * Same role check as the messages flow, but under RESPONSE_SMSWIPE and without setting
     * STATUS_IMPORT. With the role already held, it asks for confirmation before wiping.
     */
    private void handleBtnStartWipe() {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(STR_MAIN)
                .setAction(STR_BUTTON)
                .setLabel(STR_WIPE)
                .build());
        if (!Telephony.Sms.getDefaultSmsPackage(context).equals("org.norsavia.isms2droid")) {
            Logger.d("iSMS2droid is not the default SMS app, asking to make it the default");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(STR_DSMSA)
                    .setAction(STR_CHANGE)
                    .setLabel(STR_START)
                    .build());

            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, "org.norsavia.isms2droid");

            startActivityForResult(intent, RESPONSE_SMSWIPE);
        } else {
            Logger.d("iSMS2droid is the default SMS app, not asking to make it the default");
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(STR_DSMSA)
                    .setAction(STR_CHANGE)
                    .setLabel(STR_NOTNEED)
                    .build());
            // The positive slot carries the "no" label and the negative slot the "yes" label. Each
            // handler follows its label, not its slot.
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.wipe_msg))
                    .setPositiveButton(getText(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    onNoClicked(dialogInterface, i);
                                }
                            }
                    )
                    .setNegativeButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    onYesClicked(dialogInterface, i);
                                }
                            }
                    ).show();
        }
    }

    /**
     * Declining the wipe hands the role back at once through resetDefaultSmsApp.
     */
    void onNoClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        resetDefaultSmsApp();
    }

    /**
     * Confirming starts WipeSmsTask, whose onPostExecute hands the role back after the deletes
     * finish.
     */
    void onYesClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        new WipeSmsTask().execute();
    }

    /**
     * Lists the prices, and a tap at index i buys skuDetails.get(i), so priceList and skuDetails
     * must share their order. The purchase result returns under RESPONSE_BILLING.
     */
    private void showDonateDialog(ArrayList<String> priceList, final ArrayList<HashMap<String, String>> skuDetails) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle("Select Amount:");

        dialog.setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, priceList),
                new DialogInterface.OnClickListener() {
                    void onDonateItemSelected(ArrayList<HashMap<String, String>> skuDetails
                            , DialogInterface dialogInterface
                            , int i) {
                        // Starts as an empty Bundle. If getBuyIntent throws, BUY_INTENT reads back
                        // null and no purchase screen opens.
                        Bundle buyIntentBundle = new Bundle();

                        try {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(STR_DONATE)
                                    .setAction(STR_SELECT)
                                    .setLabel(skuDetails.get(i).get("id"))
                                    .build());
                            // API version 3, item type "inapp" and an empty developer payload.
                            buyIntentBundle = mService.getBuyIntent(3, "org.norsavia.isms2droid", skuDetails.get(i).get("id"),
                                    "inapp", "");
                        } catch (RemoteException e) {
                            Logger.e(e, "Could not get Buy Intent");
                        }

                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                // An empty fill-in Intent and zero flag values leave the
                                // PendingIntent as it was created.
                                startIntentSenderForResult(pendingIntent.getIntentSender(), RESPONSE_BILLING, new Intent(), 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                Logger.e(e, "Could not send Buy Intent");
                            }
                        }
                    }

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onDonateItemSelected(skuDetails, dialogInterface, i);
                    }
                }
        );

        AlertDialog alert = dialog.create();

        alert.show();
    }

    /**
     * Shared error dialog for a calls file whose address query failed.
     */
    void showCallsIosVersionError() {
        String title = getResources().getString(R.string.err_db);

        showInfoDialog(title, STR_E_IOSVER);
    }

    /**
     * Shared error dialog for a messages file whose thread query failed.
     */
    void showMessagesIosVersionError() {
        String title = getResources().getString(R.string.err_db);

        showInfoDialog(title, STR_E_IOSVER);
    }

    /**
     * Confirmation before the calls import. It cannot be dismissed by back or an outside tap, so
     * the user must pick a button. Only countCalls travels on; countAddresses is shown and
     * dropped.
     */
    private void showOpenCallsDbDialog(final String countCalls, String countAddresses) {
        new AlertDialog.Builder(this)
                .setMessage("Do you want to import " + countCalls + " calls from " + countAddresses + " contacts?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new
                        DialogInterface.OnClickListener() {
                            void onImportCallsClicked(String countCalls, DialogInterface dialogInterface, int i) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(STR_CALLS)
                                        .setAction(STR_BUTTON)
                                        .setLabel(STR_IMPORT)
                                        .build());
                                Intent intent = new Intent(context, CallsActivity.class);
                                // Parses the decimal text made by String.valueOf in
                                // checkCallsDbFile back into the int extra.
                                intent.putExtra(COUNT_CALLS, Integer.parseInt(countCalls));

                                startActivityForResult(intent, RESPONSE_IMPORT_CALLS);
                            }

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onImportCallsClicked(countCalls, dialogInterface, i);
                            }
                        })
                .setNegativeButton("Cancel", new
                        DialogInterface.OnClickListener() {
                            void onCallsCancelClicked(DialogInterface dialogInterface, int i) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(STR_CALLS)
                                        .setAction(STR_BUTTON)
                                        .setLabel(STR_CANCEL)
                                        .build());
                                // The calls flow never set STATUS_IMPORT, so cancelling only
                                // closes the dialog.
                                dialogInterface.cancel();
                            }

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onCallsCancelClicked(dialogInterface, i);
                            }
                        })
                .show();
    }

    /**
     * Three-way choice after a valid messages file. Import All and Select by Contact leave
     * STATUS_IMPORT at 1 so the role stays put, while Cancel clears it so the next
     * resetDefaultSmsApp can hand the role back.
     */
    private void showOpenMessagesDbDialog(final String countMsgs, final String countThreads) {
        new AlertDialog.Builder(this)
                .setMessage("Do you want to import all " + countMsgs + " messages or select by contact?")
                .setCancelable(false)
                .setPositiveButton("Import All", new
                        DialogInterface.OnClickListener() {
                            void onImportAllClicked(String countMsgs, DialogInterface dialogInterface, int i) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(STR_THREADS)
                                        .setAction(STR_BUTTON)
                                        .setLabel(STR_ALL)
                                        .build());
                                Intent intent = new Intent(context, MessagesActivity.class);
                                intent.putExtra(COUNT_MSGS, Integer.parseInt(countMsgs));
                                // An empty list goes under COUNT_THREADS here, while the select
                                // path sends its addresses under "importList" instead.
                                ArrayList importAll = new ArrayList<String>();
                                intent.putExtra(COUNT_THREADS, importAll);

                                // Its result returns under RESPONSE_IMPORT_MESSAGES.
                                startActivityForResult(intent, RESPONSE_IMPORT_MESSAGES);
                            }

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onImportAllClicked(countMsgs, dialogInterface, i);
                            }
                        })
                .setNegativeButton("Select by Contact", new
                        DialogInterface.OnClickListener() {
                            // dbInfo holds two strings: index 0 is the message total, read by
                            // SelectButtonsHandler, and index 1 is the thread count, read by
                            // LoadThreadsTask as the progress maximum.
                            void onSelectByContactClicked(String countMsgs, String countThreads, DialogInterface dialogInterface, int i) {
                                ArrayList<String> dbInfo = new ArrayList<>();
                                dbInfo.add(countMsgs);
                                dbInfo.add(countThreads);

                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(STR_THREADS)
                                        .setAction(STR_BUTTON)
                                        .setLabel(STR_SELECT)
                                        .build());
                                // Reading contact names needs READ_CONTACTS, so thread loading
                                // starts only from the permission grant.
                                checkContactPermissions(dbInfo);
                            }

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onSelectByContactClicked(countMsgs, countThreads, dialogInterface, i);
                            }
                        })
                .setNeutralButton("Cancel", new
                        DialogInterface.OnClickListener() {
                            void onMessagesCancelClicked(DialogInterface dialogInterface, int i) {
                                mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(STR_THREADS)
                                        .setAction(STR_BUTTON)
                                        .setLabel(STR_CANCEL)
                                        .build());
                                // Clearing the flag before closing lets the next onStop or
                                // onDestroy hand the SMS role back.
                                settings.edit().putInt(STATUS_IMPORT, 0).apply();
                                dialogInterface.cancel();
                            }

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onMessagesCancelClicked(dialogInterface, i);
                            }
                        })
                .show();
    }

    /**
     * Removes the whole cache directory through deleteDir, including the cached messages.db and
     * calls.db copies. Any exception is logged, and "Cache cleaned" is logged regardless of the
     * outcome.
     */
    public static void trimCache(Context context) {
        File dir = context.getCacheDir();

        if (dir != null) {
            try {
                if (dir.isDirectory()) {
                    MainActivity.deleteDir(dir);
                }
            } catch (Exception e) {
                Logger.e(e, "Could not delete cache directory");
            }
        }

        Logger.d("Cache cleaned");
    }

    /**
     * Thin click targets wired in onCreate, each forwarding to its handleBtnStart method.
     */
    void onStartMessagesClicked(View view) {
        handleBtnStartMessages();
    }

    void onStartCallsClicked(View view) {
        handleBtnStartCalls();
    }

    void onStartWipeClicked(View view) {
        handleBtnStartWipe();
    }

    void onStartRateClicked(View view) {
        handleBtnStartRate();
    }

    void onStartDonateClicked(View view) {
        handleBtnStartDonate();
    }

    /**
     * Multi-choice list of conversations. The selections array is handed to both the dialog and
     * the OK handler; AlertDialog writes checked states into that same array, so the handler reads
     * the user's ticks from it.
     */
    class SelectDialog extends AlertDialog.Builder {

        private SelectDialog(Context context, CharSequence[] contactNames, final SmsContacts contacts, final ArrayList<String> dbInfo) {

            super(context);

            // Every entry starts unchecked, since a new boolean array holds false.
            final boolean[] selections = new boolean[contactNames.length];
            setTitle("Select Conversations");

            setMultiChoiceItems(contactNames, selections, new DialogInterface.OnMultiChoiceClickListener() {
                void onSelectionChanged(DialogInterface dialog, int which, boolean isChecked) {
                    // No need to do anything
                }

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    onSelectionChanged(dialog, which, isChecked);
                }
            });

            // There is only an OK button and the dialog cannot be cancelled, so OK is the only way
            // out.
            setPositiveButton("OK", new SelectButtonsHandler(contactNames, selections, contacts, dbInfo));

            setCancelable(false);
        }

        /**
         * Turns the ticked rows into a flat address list and starts MessagesActivity with it.
         */
        private class SelectButtonsHandler implements DialogInterface.OnClickListener {
            private CharSequence[] contactNames;
            private boolean[] selections;
            private SmsContacts contacts;
            private Integer countMsgs;

            private SelectButtonsHandler(CharSequence[] contactNames, boolean[] selections, SmsContacts contacts, ArrayList<String> dbInfo) {
                this.contactNames = contactNames;
                this.selections = selections;
                this.contacts = contacts;
                // Parses dbInfo index 0, the message total, from its string form.
                this.countMsgs = Integer.parseInt(dbInfo.get(0));
            }

            void onOkButtonClick(DialogInterface dialog, int which) {
                // Custom metric 4 records how many conversations were listed, not how many were
                // ticked.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCustomMetric(4, selections.length)
                        .build());

                ArrayList<String> selectedContacts = new ArrayList<>();
                for (int i = 0; i < contactNames.length; i++) {
                    if (selections[i]) {
                        // Row i is looked up as contacts.get(i), and one ticked contact can
                        // contribute several addresses.
                        selectedContacts.addAll(contacts.get(i).getAddresses());
                    }
                }

                // If nothing is ticked, STATUS_IMPORT is cleared and an error is shown, leaving
                // the role to be handed back at the next onStop or onDestroy.
                if (!selectedContacts.isEmpty()) {
                    // Import messages filtered by selected addresses into SMS DB
                    Intent intent = new Intent(context, MessagesActivity.class);
                    intent.putExtra(COUNT_MSGS, countMsgs);
                    intent.putExtra("importList", selectedContacts);
                    startActivityForResult(intent, RESPONSE_IMPORT_MESSAGES);
                } else {
                    settings.edit().putInt(STATUS_IMPORT, 0).apply();
                    showInfoDialog("User Error", "No Conversations selected!");
                }
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button is wired, and other button codes are ignored.
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        onOkButtonClick(dialog, which);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Load the conversation threads of the cached messages database in the background

    class LoadThreadsTask extends AsyncTask<String, Integer, SmsContacts> {
        /**
         * Created on the UI thread with the task and shown in onPreExecute, before the background
         * work starts.
         */
        private final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
        private int maxCount;
        private ArrayList<String> dbInfo;

        /**
         * maxCount is the distinct thread count from checkMessagesDbFile and serves as the
         * progress maximum.
         */
        private LoadThreadsTask(ArrayList<String> dbInfo) {
            this.maxCount = Integer.parseInt(dbInfo.get(1));
            this.dbInfo = dbInfo;
        }

        /**
         * Runs on the background thread. publishProgress forwards the value to onProgressUpdate on
         * the UI thread.
         */
        private void doProgress(int max, int progress) {
            dialog.setMax(max);
            publishProgress(progress);
        }

        /**
         * Reads the fixed cache path written by cacheDbFile and builds one contact entry per
         * non-null handle id, with its message count. On a query error it clears STATUS_IMPORT,
         * posts the error dialog and returns null.
         */
        private SmsContacts loadThreads(Integer maxCount, LoadThreadsTask task) {
            String path = MainActivity.this.context.getCacheDir().getAbsolutePath() + "/messages.db";

            Integer progress = 0;
            Cursor c = null;
            SmsContacts contacts = new SmsContacts();
            SQLiteDatabase db = null;

            try {
                db = SQLiteDatabase.openDatabase(path, null,
                        SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // The LEFT JOIN keeps messages whose handle_id matches no handle row, and these
                // group together under a NULL id. For example, handle_id values 1, 1, 2 and 7,
                // with no handle row for 7, give rows (id1, 2), (id2, 1) and (NULL, 1).
                c = db.rawQuery("SELECT handle.id, COUNT(message.handle_id) FROM message LEFT JOIN handle ON message.handle_id=handle.rowid GROUP BY handle.rowid", null);

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Progress counts every row, including NULL-id rows skipped below, so the bar
                    // tracks rows against the DISTINCT handle_id count.
                    progress++;
                    task.doProgress(maxCount, progress);

                    String address = c.getString(0);
                    if (address != null) {
                        // One contacts-provider lookup is made per thread, on this background
                        // thread.
                        contacts.addContact(lookupName(address), address, c.getInt(1));
                    }
                    c.moveToNext();
                }
            } catch (SQLiteException error) {
                Logger.e(error, "Could not get conversation threads from database");
                settings.edit().putInt(STATUS_IMPORT, 0).apply();

                // Here the call comes from a background thread, so runOnUiThread is needed to show
                // the dialog.
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                showIosVersionError();
                            }
                        }
                );

                return null;

            } finally {
                if (c != null && !c.isClosed()) c.close();
                // db stays null if openDatabase threw, hence the null check before closing.
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }

            return contacts;
        }

        @Override
        protected SmsContacts doInBackground(String... urls) {
            // The "dummy" argument passed to execute is ignored.
            return loadThreads(maxCount, this);
        }

        /**
         * Returns the display name of the first contact whose phone matches the number. Null, an
         * empty string or no match returns the input unchanged.
         */
        private String lookupName(String number) {

            if (number == null || "".equals(number)) {
                return number;
            }

            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            String[] projection = {
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            };

            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                    String name = cursor.getString(index);
                    cursor.close();
                    return name;
                } else {
                    if (!cursor.isClosed()) cursor.close();
                }
            }

            return number;
        }

        /**
         * Same dialog as the outer helpers, reached through runOnUiThread from loadThreads.
         */
        void showIosVersionError() {
            String title = getResources().getString(R.string.err_db);

            showInfoDialog(title, STR_E_IOSVER);
        }

        /**
         * A null result means loadThreads already cleared the flag and queued the error, so only
         * the progress dialog is closed.
         */
        @Override
        protected void onPostExecute(SmsContacts contacts) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (contacts != null) {
                // Show dialog with all threads from current Import DB
                Set<String> contactNames = new LinkedHashSet<>();
                for (int i = 0; i < contacts.size(); i++) {
                    // The label is the name followed by the count in brackets, e.g. " (12)" for 12
                    // messages. The LinkedHashSet keeps first-seen order and drops repeated
                    // labels.
                    contactNames.add(contacts.get(i).getName() + " (" + contacts.get(i).getCount() + ")");
                }
                CharSequence[] seq = new CharSequence[contactNames.size()];
                new SelectDialog(MainActivity.this, contactNames.toArray(seq), contacts, dbInfo).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Not cancellable and horizontal, with 0 of maxCount shown until the first update.
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            dialog.setMessage("Loading Conversations from database...");
            dialog.setMax(maxCount);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Skips updates once the dialog is gone.
            if (dialog.isShowing()) {
                dialog.setProgress(values[0]);
            }
        }
    }

    /**
     * Asks for READ_CONTACTS through Dexter. A grant starts LoadThreadsTask with the counts; a
     * denial clears STATUS_IMPORT and explains the need. When a rationale is due, the request
     * simply continues without showing one.
     */
    public void checkContactPermissions(final ArrayList<String> dbInfo) {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_CONTACTS)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        new LoadThreadsTask(dbInfo).execute("dummy");
                    }

                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        settings.edit().putInt(STATUS_IMPORT, 0).apply();
                        showInfoDialog("Read Contacts", getResources().getString(R.string.permReadContacts));
                    }

                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Asks for WRITE_CALL_LOG. A grant opens the picker under RESPONSE_FILEPICKER_CALLS; a denial
     * shows an explanation. No import flag is involved.
     */
    public void checkCallPermissions() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.WRITE_CALL_LOG)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Call intent to select a DB file
                        Intent i = new Intent(context, FilePickerActivity.class);
                        i.putExtra("nononsense.intent.SINGLE_CLICK", true);
                        i.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());

                        startActivityForResult(i, RESPONSE_FILEPICKER_CALLS);
                    }

                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        showInfoDialog("Write Call Log", getResources().getString(R.string.permWriteCall));
                    }

                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }


    /**
     * Deletes every row of the SMS provider one by one on a background thread. Writes to that
     * provider require the default SMS role, which handleBtnStartWipe secures before this starts.
     */
    private class WipeSmsTask extends AsyncTask<String, Integer, String> {
        private final ProgressDialog dialog = new ProgressDialog(MainActivity.this);

        @Override
        protected String doInBackground(String... strings) {

            // No projection is given, so all columns are returned and column 0 is read as the row
            // id.
            Cursor c = getApplicationContext().getContentResolver().query( Uri.parse("content://sms/"), null, null, null, null);

            if(c != null){

                try {
                    // An exception ends the loop early. The finally block still closes the cursor
                    // and logs the wipe as done.
                    while (c.moveToNext()) {
                        int id = c.getInt(0);
                        getApplicationContext().getContentResolver().delete(Uri.parse("content://sms/" + id), null, null);
                    }
                }
                catch (Exception ex) {
                    Logger.e("Wipe: ", ex);
                } finally {
                    c.close();
                    Logger.d("Wiped all messages.");
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Hands the SMS role back once the deletes finish; STATUS_IMPORT is not set on this
            // path.
            resetDefaultSmsApp();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getText(R.string.msg_wiping));
            dialog.show();
        }
    }

    /**
     * Single entry point for every sub-activity and purchase result, branching on the request
     * code. Codes that match no branch are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the re-click runs handleBtnStartMessages again, which now finds the role
        // held and opens the picker.
        if (requestCode == RESPONSE_SMSAPP) {
            // Success if we are default SMS app
            if(resultCode == Activity.RESULT_OK){
                // Update the UI by calling the onClick event of our button
                findViewById(R.id.btnStartMessages).callOnClick();
            } else {
                // User declined to be default SMS app
                settings.edit().putInt(STATUS_IMPORT, 0).apply();
                // Show flash info dialog how to change it
                showInfoDialog(getResources().getString(R.string.sms_app_title)
                        , getResources().getString(R.string.sms_app_text));
            }

        } else if (requestCode == RESPONSE_SMSWIPE) {
            // Success if we are default SMS app
            if(resultCode == Activity.RESULT_OK){
                // Update the UI by calling the onClick event of our button
                findViewById(R.id.btnStartWipe).callOnClick();
            } else {
                // User declined to be default SMS app
                // Show flash info dialog how to change it
                showInfoDialog(getResources().getString(R.string.sms_app_title)
                        , getResources().getString(R.string.sms_app_text));
            }

        } else if (requestCode == RESPONSE_SMSAPP_RESET) {
            // Stray intent coming from resetting default SMS app
            // Show flash info dialog that we are done
            showInfoDialog(getResources().getString(R.string.import_done_title)
                    , getResources().getString(R.string.import_messages_done));

        } else if (requestCode == RESPONSE_FILEPICKER_MESSAGES) {
            // A cancelled pick clears STATUS_IMPORT in the else branch, so the role can be handed
            // back later.
            if(resultCode == Activity.RESULT_OK){
                // Handle user picking a File and caching it to app folder
                String myUUID = UUID.randomUUID().toString();
                // Sends a fresh random id as custom dimension 1 for each picked messages file.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, myUUID)
                        .build());

                // Utils.getFileForUri turns the picker's Uri into a File, and Uri.fromFile gives
                // back a file Uri whose getPath is that file's path, as cacheDbFile expects.
                cacheDbFile("messages", Uri.fromFile(Utils.getFileForUri(data.getData())));

            } else {
                // Reset the import status when the user cancels the file selection
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(STATUS_IMPORT, 0);
                editor.apply();

            }
        } else if (requestCode == RESPONSE_FILEPICKER_CALLS) {
            // A cancelled calls pick needs no cleanup, since the calls flow sets no flag.
            if(resultCode == Activity.RESULT_OK){
                // Handle user picking a File and caching it to app folder
                String myUUID = UUID.randomUUID().toString();
                // Uses the same per-pick random id, as custom dimension 1, as the messages branch.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCustomDimension(1, myUUID)
                        .build());

                cacheDbFile("calls", Uri.fromFile(Utils.getFileForUri(data.getData())));

            }

        } else if (requestCode == RESPONSE_BILLING) {
            // RESULT_OK from the purchase screen counts as success; any other code counts as
            // failure.
            if (resultCode == Activity.RESULT_OK) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(STR_DONATE)
                        .setAction(STR_BILLING)
                        .setLabel(STR_SUCCESS)
                        .build());
                Toast.makeText(context, "Thank you! =)", Toast.LENGTH_LONG).show();
            } else {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(STR_DONATE)
                        .setAction(STR_BILLING)
                        .setLabel(STR_FAILED)
                        .build());
                Toast.makeText(context, "Something went wrong! =(", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == RESPONSE_IMPORT_MESSAGES) {
            // Messages import completed, or stopped by an error (RESULT_FIRST_USER)
            resetDefaultSmsApp();

            // Once MessagesActivity starts, this activity leaves STATUS_IMPORT at 1, so the
            // resetDefaultSmsApp call above acts only if the flag reads 0 by now.
            // RESULT_FIRST_USER shows the failure dialog; any other code, including a back press,
            // shows the done dialog.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                showInfoDialog(getResources().getString(R.string.err_db)
                        , getResources().getString(R.string.import_failed));
            } else {
                showInfoDialog(getResources().getString(R.string.import_done_title)
                        , getResources().getString(R.string.import_messages_done));
            }
        } else if (requestCode == RESPONSE_IMPORT_CALLS) {
            // Calls import completed, or stopped by an error (RESULT_FIRST_USER)
            if (resultCode == Activity.RESULT_FIRST_USER) {
                // Same result mapping as the messages branch, with no role to hand back.
                showInfoDialog(getResources().getString(R.string.err_db)
                        , getResources().getString(R.string.import_failed));
            } else {
                showInfoDialog(getResources().getString(R.string.import_done_title)
                        , getResources().getString(R.string.import_calls_done));
            }
        }
    }

    /**
     * The order matters. The layout is set before setupGoogleServices looks up the ad view, and
     * mTracker is assigned before anything sends a hit. The previous SMS app is recorded only
     * while nothing is saved yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        iSMS2droid application = (iSMS2droid) getApplication();

        setContentView(R.layout.activity_main);

        // Show the action bar.
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        Logger.init(LOG_TAG);

        mTracker = application.getDefaultTracker();
        setupGoogleServices();

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        defaultSmsApp = settings.getString("defaultSmsApp", null);
        if(defaultSmsApp == null){
            // Saved only when another app holds the role. If this app already holds it with
            // nothing saved, the field keeps this app's own package for this run and nothing is
            // stored.
            defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(context);
            if(!defaultSmsApp.equals("org.norsavia.isms2droid")){
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("defaultSmsApp", defaultSmsApp);
                editor.apply();
                Logger.i("Saved defaultSmsApp to sharedPreferences: "+defaultSmsApp);
            }else{
                Logger.i("We don't have the previous defaultSmsApp, not saving: "+defaultSmsApp);
            }
        }else{
            Logger.i("Using defaultSmsApp from sharedPreferences: "+defaultSmsApp);
        }

        // Set up click listeners for buttons
        findViewById(R.id.btnStartMessages).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onStartMessagesClicked(view);
                    }
                }
        );
        findViewById(R.id.btnStartCalls).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onStartCallsClicked(view);
                    }
                }
        );
        findViewById(R.id.btnStartWipe).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onStartWipeClicked(view);
                    }
                }
        );
        findViewById(R.id.btnStartRate).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onStartRateClicked(view);
                    }
                }
        );
        findViewById(R.id.btnStartDonate).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onStartDonateClicked(view);
                    }
                }
        );

        // Show current app version in activity_main
        TextView appVer = (TextView) findViewById(R.id.versionName);
        // Formats the literal version text into the versionName string resource.
        String version = String.format(getString(R.string.versionName), "0.11.8");
        appVer.setText(version);

        // onCreate also runs when the activity is recreated, for example on rotation, so the
        // welcome dialog reappears then.
        showInfoDialog(getString(R.string.welcome_title), getString(R.string.welcome_text));

        String extra = getString(R.string.samsung_text);
        // Locale.US makes the lowercasing independent of the device language. On matching devices
        // a second dialog stacks on top of the welcome dialog.
        if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung")){
            // This is Samsung
            showInfoDialog(getString(R.string.samsung_title), extra);
        }
    }

    /**
     * Teardown that depends on what setup reached. The receiver exists only after billing setup
     * finished, and mService is non-null only after the bind connected. Nulling mHelper makes late
     * billing callbacks return early.
     */
    @Override
    public void onDestroy() {
        resetDefaultSmsApp();

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }

        if (mService != null) {
            unbindService(mServiceConn);
        }

        try {
            Logger.d("Cleaning cache before exiting");
            // Removes the cached database copies along with the rest of the cache directory.
            MainActivity.trimCache(this);
        } catch (Exception e) {
            Logger.e(e, "Cleaning cache failed");
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pause adView
        AdView adView = (AdView) this.findViewById(R.id.adMainBottom);
        // Pauses the ad view; onResume loads a fresh ad when the activity comes back.
        adView.pause();

        super.onPause();
    }

    @Override
    public void onResume() {
        // Load a new ad
        AdView adView = (AdView) this.findViewById(R.id.adMainBottom);
        // Runs on every resume, including the first, after setupGoogleServices has already loaded
        // an ad in onCreate.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // client was built in setupGoogleServices during onCreate, which runs before onStart.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "iSMS2droid",
                Uri.parse("http://app.example"),
                Uri.parse("android-app://org.norsavia.isms2droid/http/app.example/")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs each time the activity leaves the screen. During a messages import the
        // STATUS_IMPORT flag keeps this call from handing the role back.
        resetDefaultSmsApp();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "iSMS2droid",
                Uri.parse("http://app.example"),
                Uri.parse("android-app://org.norsavia.isms2droid/http/app.example/")
        );
        // Ends the view action with the same values passed to start in onStart, then disconnects.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        // Query inventory to check which items have been purchased.
        try {
            // If another async billing operation is running, the exception is logged and this
            // refresh is skipped.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.e(e, "Error querying invetory");
        }
    }

    ////// GOOGLE PLAY //////

    public void setupGoogleServices() {

        // The ad request registers a test device id, and the ad loads as soon as the layout is
        // set.
        AdView mAdView = (AdView) this.findViewById(R.id.adMainBottom);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("53556D1D5A86D863B260C037305396E2")
                .build();

        mAdView.loadAd(adRequest);

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Service intents must name an explicit package to bind, so the Play Store package is set
        // here.
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed. mServiceConn fills mService
        // asynchronously, so mService can still be null right after this call.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnWGkkoI7c11pkv5kpU0p"
                + "bMqNu8yG9Gja3ksOdgCNA3uA8B71KyFA+hBxhmBDAydt0N5V9nJP0QHsj5tkWy5C"
                + "ahv+vYu4z4sehiiPnYYcXslWYLicXN6Tomvoeijfe9Uk0VqErNRQMVI7lmiJdjSM"
                + "ScD2+wQIzBSVOas4iCy6o0jsU/na6MizhMXhd1uq2Kh7vwq2JIh2lLh8jOWRXmwA"
                + "iH2i7RC0kEduxd5jENwxhsjk3AR3T6qw+HbXOX+WsaW8FudPAwWdTj8Cq02xVgJa"
                + "o2fCtPNLiiTJNI5RyNdv2W2cM+k+9cFu3JMQkydiwGVf9n9ObWztC4s0YdG2wRcO"
                + "oQIDAQAB";

        // The key string is handed to IabHelper unchanged.
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Setup runs asynchronously. On success it sets mIsIabSupported. The receiver is
        // registered as long as the helper still exists, even after a failed setup, while the
        // inventory query runs only on success.
        mHelper.startSetup(new
                                   IabHelper.OnIabSetupFinishedListener() {
                                       public void onIabSetupFinished(IabResult result) {
                                           if (!result.isSuccess()) {
                                               // Oh noes, there was a problem.
                                               Logger.d("Problem setting up In-app Billing: " + result);
                                           } else {
                                               mIsIabSupported = true;
                                           }

                                           // Have we been disposed of in the meantime? If so, quit.
                                           if (mHelper == null) return;

                                           // Dynamically register for broadcast messages about updated purchases.
                                           // The receiver must be registered after IabHelper is set up.
                                           mBroadcastReceiver = new IabBroadcastReceiver(MainActivity.this);
                                           IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                                           registerReceiver(mBroadcastReceiver, broadcastFilter);

                                           // IAB is fully set up. Now, let's get an inventory of stuff we own.
                                           try {
                                               if (mIsIabSupported) {
                                                   mHelper.queryInventoryAsync(mGotInventoryListener);
                                               }

                                           } catch (IabHelper.IabAsyncInProgressException e) {
                                               Logger.e("Error querying inventory. Another async operation in progress.", e);
                                           }
                                       }
                                   });
    }

    /**
     * Shows a modal message with web, email, phone and map text turned into links. The dialog
     * cannot be cancelled, and OK dismisses it without a callback. Several calls in a row stack
     * dialogs, the latest on top.
     */
    public void showInfoDialog(String title, String message) {
        SpannableString s = new SpannableString(message);
        Linkify.addLinks(s, Linkify.ALL);

        AlertDialog d = new AlertDialog.Builder(this)
                .setMessage(s)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .show();

        // Make the textview clickable. Must be called after show()
        ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Called from onStop, onDestroy, onNoClicked, WipeSmsTask and the messages import result. When
     * the flag is 0 and this app holds the role, it asks the system to switch to defaultSmsApp;
     * with the flag at 1, or the role held elsewhere, it does nothing.
     */
    public void resetDefaultSmsApp() {
        // A non-zero STATUS_IMPORT blocks any hand-back, so the role stays with this app for the
        // whole messages import. Within this activity the flag goes back to 0 on each way out of
        // the messages import before MessagesActivity starts.
        Integer importStatus = settings.getInt(STATUS_IMPORT, 0);

        if (importStatus == 0) {
            // Check if the App is still the default SMS app and de-select when not aborted
            if (Telephony.Sms.getDefaultSmsPackage(context).equals("org.norsavia.isms2droid")) {
                Logger.d("iSMS2droid is still the default SMS app when exiting, asking to change back to the previous default SMS app");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(STR_DSMSA)
                        .setAction(STR_CHANGE)
                        .setLabel(STR_ONEXIT)
                        .build());
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);

                // Each call while the role is still held starts another change request under
                // RESPONSE_SMSAPP_RESET_EXIT.
                startActivityForResult(intent, RESPONSE_SMSAPP_RESET_EXIT);

            }
        }
    }
}
