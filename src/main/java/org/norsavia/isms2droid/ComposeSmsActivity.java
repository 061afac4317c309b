/*
 * Shows which app is now the default SMS app and which app was saved under the defaultSmsApp
 * preference, and lets the user ask the system to make the saved one default again. onCreate reads
 * the saved package name, wires the button and fills both labels through showSmsApp. The button
 * sends an analytics event and starts the system change-default dialog for a result.
 * onActivityResult then refreshes the labels when that request code comes back.
 */
package org.norsavia.isms2droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.orhanobut.logger.Logger;

public class ComposeSmsActivity extends Activity {
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int RESPONSE_SMSAPP_RESET = 1004;
    private static final String LOG_TAG = "org.norsavia.isms2droid";
    Context context = this;
    /**
     * Package name saved under the defaultSmsApp preference key, or null when none was saved.
     */
    String defaultSmsApp;
    SharedPreferences settings;
    private Tracker mTracker;
    private static final String STR_DSMSA = "DefaultSmsApp";
    private static final String STR_CHANGE = "Change";
    private static final String STR_FORGOT = "Forgot";

    // Reset SMS app
    void onResetSmsAppClick(View view) {
        // Registered as the button's click listener in onCreate.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(STR_DSMSA)
                .setAction(STR_CHANGE)
                .setLabel(STR_FORGOT)
                .build());
        Intent dialogIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        // The extra names the package the system should offer as the new default, here the saved
        // one.
        dialogIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
        startActivityForResult(dialogIntent, RESPONSE_SMSAPP_RESET);
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data) {
        super.onActivityResult(request_code, result_code, data);
        // The labels are refreshed whatever the result code, so they show the outcome whether the
        // user accepted or declined.
        if (request_code == RESPONSE_SMSAPP_RESET) {
            showSmsApp();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = ((iSMS2droid) getApplication()).getDefaultTracker();

        if ( getActionBar() != null ) {
            getActionBar().show();
        }

        setContentView(R.layout.smscompose);

        ((AdView) findViewById(R.id.adMainBottom)).loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());

        // Load preferences
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        defaultSmsApp = settings.getString("defaultSmsApp", null);

        findViewById(R.id.btnResetSmsApp).setOnClickListener(this::onResetSmsAppClick);

        Logger.init(LOG_TAG);

        showSmsApp();
    }

    /**
     * Looks up the current default package and the saved package. A lookup that fails is logged,
     * and that label shows "???" instead of an app name.
     */
    public void showSmsApp() {
        ApplicationInfo currentAppInfo = null;
        ApplicationInfo defaultAppInfo = null;

        PackageManager packageManager = context.getPackageManager();

        String appName;

        try {
            currentAppInfo = packageManager.getApplicationInfo(Telephony.Sms.getDefaultSmsPackage(context), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.e(e, "Failed to get application info for current SMS app");
        }

        try {
            defaultAppInfo = packageManager.getApplicationInfo(defaultSmsApp, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            Logger.e(e, "Failed to get application info for default SMS app: " + defaultSmsApp);
        }

        // The label is formatted into the matching string resource, once for the current app and
        // once for the saved one.
        appName = currentAppInfo != null ? (String) packageManager.getApplicationLabel(currentAppInfo) : "???";
        ((TextView) findViewById(R.id.currentSmsAppName)).setText(String.format(getString(R.string.currentSmsAppName), appName));

        appName = defaultAppInfo != null ? (String) packageManager.getApplicationLabel(defaultAppInfo) : "???";
        ((TextView) findViewById(R.id.defaultSmsAppName)).setText(String.format(getString(R.string.defaultSmsAppName), appName));
    }
}
