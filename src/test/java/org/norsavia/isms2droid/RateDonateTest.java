/*
 * Drives MainActivity's Rate and Donate buttons under Robolectric and checks the dialogs, intents,
 * toasts and donation flag that follow. setUp makes another package the default SMS app and builds
 * a Store priced for five donation SKUs. Only startWithStore registers that Store for the billing
 * bind intent, so tests that skip it see no billing service. Store counts purchase queries and
 * records the requested SKU, and find locates dialog widgets by class and text.
 */
package org.norsavia.isms2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.UnpaidStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RateDonateTest {
    private Application app;
    private Store store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // LinkedHashMap keeps insertion order, donate_01 to donate_10, so the third entry is
        // donate_03, which the donate test expects at list position 2.
        Map<String, String> prices = new LinkedHashMap<>();
        for (String amount : new String[]{"01", "02", "03", "05", "10"}) {
            // The price comes from the parsed amount: "05" parses to 5, giving "5,00 €", and "10"
            // gives "10,00 €".
            prices.put("donate_" + amount, Integer.parseInt(amount) + ",00 €");
        }
        store = new Store(app, prices);
    }

    /** Rate: the dialog carries the app's name and colour, and Rate opens the app's store page. */
    @Test
    public void rateOpensTheStorePage() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnStartRate).performClick();
        // Idling runs the pending fragment transaction, so the dialog fragment is attached before
        // it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment rate = (DialogFragment) main.getFragmentManager().findFragmentByTag("custom-dialog");
        View content = rate.getDialog().getWindow().getDecorView();

        TextView name = find(content, TextView.class, "iSMS2droid");
        // The label's parent must have a ColorDrawable background in the primary colour; the cast
        // fails on any other drawable.
        assertEquals(main.getColor(R.color.primary), ((ColorDrawable) ((View) name.getParent()).getBackground()).getColor());
        find(content, Button.class, "Rate").performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=org.norsavia.isms2droid", page.getDataString());
    }

    /** Donate with the store bound: the prices, a buy intent, and the unpaid purchase's toast. */
    @Test
    public void donateListsPricesAndReportsTheUnpaidPurchase() {
        MainActivity main = startWithStore();
        main.findViewById(R.id.btnStartDonate).performClick();
        AlertDialog amounts = Host.latestAlert();
        assertEquals("Select Amount:", String.valueOf(shadowOf(amounts).getTitle()));
        ListView list = amounts.getListView();
        assertEquals(5, list.getCount());
        assertEquals("3,00 €", list.getItemAtPosition(2));

        // Choosing position 2 asks the bound Store for a buy intent; idling lets the intent-sender
        // launch be recorded.
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentSenderRequest purchase = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(MainActivity.RESPONSE_BILLING, purchase.requestCode);
        // The SKU captured in getBuyIntent shows that position 2 maps to donate_03.
        assertEquals("donate_03", store.boughtSku);
        // A RESULT_CANCELED result with no data under the billing request code makes the activity
        // report failure in a toast.
        shadowOf(main).callOnActivityResult(purchase.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("Something went wrong! =(", ShadowToast.getTextOfLatestToast());
    }

    /** No billing service: Donate says so. */
    @Test
    public void donateWithoutBillingShowsError() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnStartDonate).performClick();
        // With no service registered for the bind intent, no connection is made, so an alert
        // replaces the price list.
        assertEquals("Your device does not support In-App Billing!", Host.message(Host.latestAlert()));
    }

    /** After setup the purchases are read; a purchases-updated broadcast reads them again. */
    @Test
    public void donationStatusFollowsThePurchases() {
        MainActivity main = startWithStore();
        // Setup alone must have queried purchases; the count is kept for comparison after the
        // broadcast.
        int queries = store.purchaseQueries;
        assertTrue(queries > 0);
        assertFalse(main.mHasDonated);

        // The next getPurchases answer reports donate_05 as bought.
        store.owned.add("donate_05");
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.purchaseQueries > queries);
        assertTrue(main.mHasDonated);
    }

    private MainActivity startWithStore() {
        // The intent must match the one the activity binds with, action and package, for the Store
        // to be handed over.
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "BillingService"), store);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Idling delivers the service connection and the queries that follow it before the
        // activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Depth-first search returning the first view of the given class whose text equals the given
     * string, or null when none matches; the bound on T makes the TextView cast hold.
     */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && text.equals(((TextView) view).getText().toString())) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The store stand-in, counting the purchase queries; owned items are the test's own doing. */
    static class Store extends UnpaidStore {
        int purchaseQueries;
        String boughtSku;
        final ArrayList<String> owned = new ArrayList<>();

        Store(Application app, Map<String, String> prices) {
            super(app, prices);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            purchaseQueries++;
            Bundle answer = super.getPurchases(apiVersion, packageName, type, token);
            // The item list is replaced by a copy of owned, so later additions do not change a
            // bundle already returned.
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            boughtSku = sku;
            return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }
    }
}
