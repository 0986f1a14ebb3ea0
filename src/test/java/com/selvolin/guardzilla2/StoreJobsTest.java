/*
 * Drives the three subscription stores, the cloud plan, unlimited SMS and the trial extension,
 * through the billing helper and the cloud service. Each store shows a WebView page whose script
 * calls the activity through a JavaScript interface; tests reach that object with bridge and call
 * purchaseSubscription as the page would. A payment is simulated by recording the purchase in
 * IabHelper before the call; without one, tests expect nothing bought and no screen change.
 * Results are checked against the cloud's purchased list, the app's subscription flags and the
 * activity started afterwards. Since billing and the cloud answer off the main thread, most checks
 * are polled with TestEnv.waitFor.
 */
package com.selvolin.guardzilla2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.iap.util.IabHelper;
import com.selvolin.guardzilla2.settings.CloudServicesActivity;
import com.selvolin.guardzilla2.settings.ExtendPromoActivity;
import com.selvolin.guardzilla2.settings.SMSCloudServicesActivity;
import com.selvolin.guardzilla2.utilities.ProductItem;
import com.selvolin.guardzilla2.utilities.RestHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;

/** The stores: cloud services, unlimited SMS and the trial extension, bought through billing. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    /**
     * SKU of the cloud plan; waitForProducts also treats its presence as the sign that the product
     * list has loaded.
     */
    private static final String CLOUD = "7_day_cloud_storage_30";
    private static final String SMS = "monthly_unlimited_sms";

    private int userId;

    @Before
    public void setUp() throws Exception {
        // Purchases are cleared before the cloud starts and again after the test, so no test
        // inherits a recorded payment.
        IabHelper.clearPurchases();
        TestEnv.startCloud();
        userId = TestEnv.createAccount("buyer@mail.example", "secret1", "5555550100");
        TestEnv.remember("buyer@mail.example", "secret1", userId);
    }

    @After
    public void tearDown() {
        IabHelper.clearPurchases();
        TestEnv.stop();
    }

    @Test
    public void buyCloudPlan() throws Exception {
        CloudServicesActivity store = Robolectric.buildActivity(CloudServicesActivity.class).setup().get();
        WebView page = store.findViewById(R.id.wvCloudServices);
        assertEquals("file:///android_asset/cloud_services.html", shadowOf(page).getLastLoadedUrl());
        // Buying is only tried once the billing product list holds the cloud plan.
        waitForProducts();

        // the store takes the payment, then the page's button calls the screen
        IabHelper.recordPurchase(CLOUD, 0);
        bridge(page, CloudServicesActivity.class).purchaseSubscription(CLOUD);

        // The cloud records the purchase, then the app's subscribed flag follows; both are polled.
        assertTrue(TestEnv.waitFor(() -> purchased(CLOUD), 10000));
        assertTrue(TestEnv.waitFor(() -> TestEnv.app().isSubscribed(), 10000));
        // the page (re)loads: the screen marks the plan it holds
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/cloud_services.html");
        // Once the page finishes loading, the screen runs a script call that marks the held plan,
        // so the last loaded URL is that call.
        assertEquals("javascript:showSubscribed('" + CLOUD + "');", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void purchaseCarriesTheEncryptedOrder() throws Exception {
        CloudServicesActivity store = Robolectric.buildActivity(CloudServicesActivity.class).setup().get();
        waitForProducts();
        IabHelper.recordPurchase(CLOUD, 0);

        store.purchaseSubscription(CLOUD);
        // asked while the purchase is still held, before the app consumes it
        String[] payload = new String[1];
        // A separate IabHelper queries the inventory and copies the held purchase's developer
        // payload into the one-element array from its callback.
        new IabHelper(store, "").queryInventoryAsync((result, inventory) -> payload[0] = inventory.getPurchase(CLOUD).getDeveloperPayload());
        assertTrue(TestEnv.waitFor(() -> payload[0] != null, 10000));

        // The payload is URL-decoded first, then decrypted into the JSON order, which carries the
        // SKU and this user's id.
        JSONObject order = new JSONObject(RestHandler.decryptPostData(URLDecoder.decode(payload[0], "utf-8")));
        assertEquals(CLOUD, order.getString("sku"));
        assertEquals(userId, order.getInt("uid"));
    }

    @Test
    public void unpaidCloudPlanIsNotSubscribed() throws Exception {
        CloudServicesActivity store = Robolectric.buildActivity(CloudServicesActivity.class).setup().get();
        waitForProducts();

        store.purchaseSubscription(CLOUD);

        // The condition never holds, so this is a fixed half-second pause that gives an unpaid
        // purchase time to go wrong before the checks.
        TestEnv.waitFor(() -> false, 500);
        assertFalse(purchased(CLOUD));
        assertFalse(TestEnv.app().isSubscribed());
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void cloudPageCachedFromTheWebIsShownNextTime() throws Exception {
        // A fetched template is simulated by a temporary HTML file.
        File fetched = File.createTempFile("video_services_template_android", ".html");
        fetched.deleteOnExit();
        try (FileWriter out = new FileWriter(fetched)) {
            out.write("<html><head><title>Guardzilla Cloud Services</title></head><body>New plans</body></html>");
        }
        CloudServicesActivity first = Robolectric.buildActivity(CloudServicesActivity.class).setup().get();

        // Loading the template from the file URI makes the screen keep a copy in its cache
        // directory.
        first.LoadTemplateFromWebOperations(fetched.toURI().toString());
        CloudServicesActivity next = Robolectric.buildActivity(CloudServicesActivity.class).setup().get();

        // A new screen loads the cached copy from the cache directory instead of the bundled
        // asset.
        String cached = "file://" + new File(next.getCacheDir(), "cloud_services_template.html").getAbsolutePath();
        assertEquals(cached, shadowOf((WebView) next.findViewById(R.id.wvCloudServices)).getLastLoadedUrl());
    }

    @Test
    public void alreadySubscribedAsksBeforeBuying() throws Exception {
        // With HasCloud set, buying asks first instead of going to billing.
        TestEnv.prefs().edit().putBoolean("HasCloud", true).commit();
        CloudServicesActivity store = Robolectric.buildActivity(CloudServicesActivity.class).setup().get();

        store.purchaseSubscription(CLOUD);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Already Subscribed", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks post their work to the main looper; idling it runs that work before
        // the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TestEnv.app().ShowingSubscription);

        store.purchaseSubscription(CLOUD);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming with the positive button goes on to the purchase, which sets
        // ShowingSubscription.
        assertTrue(TestEnv.app().ShowingSubscription);
    }

    @Test
    public void purchaseNeedsAChosenPlan() throws Exception {
        CloudServicesActivity store = Robolectric.buildActivity(CloudServicesActivity.class).setup().get();

        // A blank SKU (a single space) counts as no plan chosen.
        store.purchaseSubscription(" ");

        assertEquals("Product Not Selected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(TestEnv.app().ShowingSubscription);
    }

    @Test
    public void cloudStoreReturnsToTheScreenItCameFrom() throws Exception {
        // With source set to ActivityLog, Back returns to the activity log.
        Intent fromLog = new Intent(TestEnv.app(), CloudServicesActivity.class).putExtra("source", "ActivityLog");
        CloudServicesActivity store = Robolectric.buildActivity(CloudServicesActivity.class, fromLog).setup().get();
        store.findViewById(R.id.btnBack).performClick();
        assertEquals(ActivityLogActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());

        CloudServicesActivity fromExtras = Robolectric.buildActivity(CloudServicesActivity.class).setup().get();
        // Without a source extra, the system back action returns to ExtrasActivity.
        fromExtras.onBackPressed();
        assertEquals(ExtrasActivity.class.getName(), shadowOf(fromExtras).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buyUnlimitedSms() throws Exception {
        SMSCloudServicesActivity store = Robolectric.buildActivity(SMSCloudServicesActivity.class).setup().get();
        WebView page = store.findViewById(R.id.wvCloudServices);
        assertEquals("file:///android_asset/sms_cloud_services.html", shadowOf(page).getLastLoadedUrl());
        waitForProducts();

        IabHelper.recordPurchase(SMS, 0);
        bridge(page, SMSCloudServicesActivity.class).purchaseSubscription(SMS);

        // After a paid SMS purchase the store moves on to MainActivity.
        Intent next = TestEnv.nextStarted(store, 10000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(purchased(SMS));
        assertTrue(TestEnv.app().hasSMSSubscriptions());
    }

    @Test
    public void unpaidSmsStaysInTheStore() throws Exception {
        SMSCloudServicesActivity store = Robolectric.buildActivity(SMSCloudServicesActivity.class).setup().get();
        waitForProducts();

        store.purchaseSubscription(SMS);

        // With no payment recorded, no activity is started within the 1000 allowance, and this
        // assertion expects null.
        assertNull(TestEnv.nextStarted(store, 1000));
        assertFalse(purchased(SMS));
    }

    @Test
    public void smsAlreadySubscribedIsNotSoldAgain() throws Exception {
        // The SMS subscription is placed on the cloud before the store opens, and the app's flag
        // is polled until the store has loaded it.
        RestHandler.addSubscription(userId, SMS, "token-1", "", 0);
        SMSCloudServicesActivity store = Robolectric.buildActivity(SMSCloudServicesActivity.class).setup().get();
        assertTrue(TestEnv.waitFor(() -> TestEnv.app().hasSMSSubscriptions(), 10000));

        store.purchaseSubscription(SMS);

        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Already Subscribed", shadowOf(told).getTitle().toString());
        assertEquals("Your account already has an active subscription.", shadowOf(told).getMessage().toString());
        // The store refuses with a message and never starts billing.
        assertFalse(TestEnv.app().ShowingSubscription);
    }

    @Test
    public void extendTrial() throws Exception {
        ExtendPromoActivity store = Robolectric.buildActivity(ExtendPromoActivity.class).setup().get();
        WebView page = store.findViewById(R.id.wvCloudServices);
        // The trial extension loads the same page as the cloud store.
        assertEquals("file:///android_asset/cloud_services.html", shadowOf(page).getLastLoadedUrl());
        waitForProducts();

        IabHelper.recordPurchase(CLOUD, 0);
        bridge(page, ExtendPromoActivity.class).purchaseSubscription(CLOUD);

        // A paid extension returns the user to MainActivity.
        Intent next = TestEnv.nextStarted(store, 10000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(purchased(CLOUD));
    }

    /** The object the page's script reaches as "Guardzilla". */
    private static <T> T bridge(WebView page, Class<T> type) {
        // The cast fails with ClassCastException if the object registered under that name is not
        // of the expected type.
        return type.cast(shadowOf(page).getJavascriptInterface("Guardzilla"));
    }

    /** Waits until the billing list holds the plans the cloud offers. */
    private static void waitForProducts() {
        // Only the cloud plan's code is looked for, and the SMS store's tests use the same check
        // to know the product list has loaded.
        assertTrue(TestEnv.waitFor(() -> {
            for (ProductItem item : TestEnv.app().getIABProducts()) {
                if (item.ProductCode.equals(CLOUD)) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }

    private boolean purchased(String sku) {
        // Walks the cloud's list of this user's purchases and matches on prod_code; an empty list
        // gives false.
        JSONArray held = RestHandler.getPurchasedSubscriptions(userId);
        for (int i = 0; i < held.length(); i++) {
            if (sku.equals(held.optJSONObject(i).optString("prod_code"))) {
                return true;
            }
        }
        return false;
    }
}
