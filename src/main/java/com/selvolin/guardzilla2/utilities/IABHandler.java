/*
 * Connects in-app billing with the backend subscription records of the signed-in user. The
 * constructor creates the billing helper, registers a receiver for purchase-update broadcasts and
 * starts helper setup. start() runs a worker thread that fetches the offered products and the
 * user's purchased subscriptions through RestHandler, splits the purchases into three arrays by
 * product-code suffix, and posts an inventory query to the main thread. The inventory callback
 * merges store prices and purchase states with that backend data into mProductList, then notifies
 * the registered listener. startPaymentFlow launches a purchase whose finish and consume callbacks
 * each record it with the backend, rebuild the three arrays and flag the matching list item.
 */
package com.selvolin.guardzilla2.utilities;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.iap.util.IabBroadcastReceiver;
import com.iap.util.IabHelper;
import com.iap.util.IabResult;
import com.iap.util.Inventory;
import com.iap.util.Purchase;
import com.iap.util.SkuDetails;
import com.selvolin.guardzilla2.Guardzilla;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing state is shared between the worker thread in start(), the main-thread inventory query
 * and the helper callbacks, so fields are replaced as whole objects rather than edited in place,
 * except mProductList, which is locked while it is rebuilt.
 */
public class IABHandler implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Compared against Purchase.getPurchaseState() in the inventory callback, where a cancelled or
     * refunded state removes the backend record.
     */
    public int PURCHASED = 0;
    public int CANCELLED = 1;
    public int REFUNDED = 2;
    /**
     * Raw product objects from the backend, each expected to carry "code", "text" and "desc"; the
     * inventory callback walks them in this order to build mProductList.
     */
    private JSONArray mAvailableProducts;
    /**
     * The same list instance is returned by getProductList, so callers see it cleared and refilled
     * on every successful inventory query.
     */
    private final List<ProductItem> mProductList = new ArrayList<ProductItem>();
    /**
     * Keyed by product code; filled in start() before the inventory query and read in the
     * inventory callback to attach name and description.
     */
    private HashMap<String, GZProductInfo> mProductInformation = new HashMap<String, GZProductInfo>();
    private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private Guardzilla mApplication;
    private IabHelper mHelper;
    /**
     * Purchases whose prod_code ends with neither "_professional_monitoring" nor "_unlimited_sms";
     * the other two arrays hold those suffixes respectively.
     */
    private JSONArray mPurchasedSubscriptions = new JSONArray();
    private JSONArray mPurchasedMaaSSubscriptions = new JSONArray();
    private JSONArray mPurchasedSMSSubscriptions = new JSONArray();
    IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Set when the worker thread starts and cleared when it ends, so a start() call during a
     * refresh does nothing.
     */
    private boolean mIsRunning = false;

    /**
     * True only when the array exists and holds at least one entry; before any refresh it is the
     * empty initial array, so false.
     */
    public boolean hasSubscriptions () {
        return ((mPurchasedSubscriptions == null) || (mPurchasedSubscriptions.length() == 0)) == false;
    }

    public boolean hasSMSSubscriptions () {
        return ((mPurchasedSMSSubscriptions == null) || (mPurchasedSMSSubscriptions.length() == 0)) == false;
    }

    public boolean hasMaaSSubscriptions () {
        return ((mPurchasedMaaSSubscriptions == null) || (mPurchasedMaaSSubscriptions.length() == 0)) == false;
    }

    /**
     * Receives productUpdateComplete after each inventory rebuild and after each recorded purchase
     * or consumption.
     */
    private IIABListener mListener = null;
    /**
     * Passed to launchPurchaseFlow to tag the purchase result returned to the launching activity.
     */
    private int REQUEST_CODE = 10001;

    /**
     * mHelper is null on every new instance, so the setup block always runs. A failed setup is
     * only logged, and later calls still go to the same helper.
     */
    public IABHandler(final Guardzilla application) {
        mApplication = application;
        if (mHelper == null) {
            mHelper = new IabHelper(mApplication, base64EncodedPublicKey);
            mBroadcastReceiver = new IabBroadcastReceiver(this);
            // Play Store purchase-update broadcast; each one reaches receivedBroadcast through
            // mBroadcastReceiver.
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            application.registerReceiver(mBroadcastReceiver, broadcastFilter);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Guardzilla.appendLog("An error occurred setting up in app billing: " + result, IABHandler.this.getClass().getSimpleName());
                    }
                }
            });
        }
    }

    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

    /**
     * A leftover async flag is cleared first so the helper starts the purchase instead of refusing
     * it. payloadJSON becomes the purchase's developer payload, which the inventory callback later
     * URL-decodes and decrypts.
     */
    public void startPaymentFlow(Activity activity, String skuID, String payloadJSON) {
        if (mHelper.isAsyncInProgress()) {
            mHelper.clearAsyncInProgress();
        }
        mHelper.launchPurchaseFlow(activity, skuID, REQUEST_CODE, mPurchaseFinishedListener, payloadJSON);
    }

    public void setListener(IIABListener listener) {
        mListener = listener;
    }

    public List<ProductItem> getProductList() {
        return mProductList;
    }

    /**
     * Network calls run on a new thread. The inventory query is posted to the main looper because
     * the helper's async call is started from there.
     */
    public void start() {
        if (mIsRunning == false) {
            mIsRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // When signupPrefs is null, nothing is fetched and every array keeps its
                        // previous value.
                        if (mApplication.signupPrefs != null) {
                            // A UserID of 0 means no user. Only the product array and the general
                            // subscription array are emptied, and no inventory query is posted.
                            if (mApplication.signupPrefs.getInt("UserID", 0) == 0) {
                                Guardzilla.appendLog("The User ID is not set! Skipping IAB initialization.");
                                mAvailableProducts = new JSONArray();
                                mPurchasedSubscriptions = new JSONArray();
                            } else {
                                // Cleared before refetching so products the backend no longer
                                // offers do not keep stale info.
                                mProductInformation.clear();
                                mAvailableProducts = RestHandler.getActiveSubscriptions(mApplication.signupPrefs.getInt("UserID", 0));
                                JSONArray tmpSubs = RestHandler.getPurchasedSubscriptions(mApplication.signupPrefs.getInt("UserID", 0));
                                JSONArray filteredSubs = new JSONArray();
                                JSONArray filteredMaaSSubs = new JSONArray();
                                JSONArray filteredSMSSubs = new JSONArray();
                                // Example: "x_unlimited_sms" goes to the SMS array,
                                // "x_professional_monitoring" to the MaaS array, and any other
                                // code to the general array. An entry without prod_code throws, is
                                // logged and is dropped.
                                for (int i = 0; i < tmpSubs.length(); i++) {
                                    try {
                                        JSONObject subscription = tmpSubs.getJSONObject(i);
                                        if (subscription.getString("prod_code").endsWith("_professional_monitoring")) {
                                            filteredMaaSSubs.put(subscription);
                                        } else if (subscription.getString("prod_code").endsWith("_unlimited_sms")) {
                                            filteredSMSSubs.put(subscription);
                                        } else {
                                            filteredSubs.put(subscription);
                                        }
                                    } catch (JSONException e) {
                                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                                    }
                                }
                                // The three arrays are swapped in together after the loop, so
                                // readers never see a half-filled array.
                                mPurchasedSubscriptions = filteredSubs;
                                mPurchasedMaaSSubscriptions = filteredMaaSSubs;
                                mPurchasedSMSSubscriptions = filteredSMSSubs;


                                // Final so the posted runnable can capture it.
                                final List<String> skuList = new ArrayList<String>();
                                if (mAvailableProducts != null) {
                                    for (int i = 0; i < mAvailableProducts.length(); i++) {
                                        try {
                                            // An object missing any of the three keys is skipped
                                            // entirely, so it is in neither the info map nor the
                                            // query list.
                                            String code = mAvailableProducts.getJSONObject(i).getString("code");
                                            String description = mAvailableProducts.getJSONObject(i).getString("text");
                                            String name = mAvailableProducts.getJSONObject(i).getString("desc");
                                            GZProductInfo newInfoItem = new GZProductInfo();
                                            newInfoItem.mDescription = description;
                                            newInfoItem.mName = name;

                                            mProductInformation.put(code, newInfoItem);
                                            skuList.add(code);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // With no codes, no query is posted: mProductList keeps its old
                                // contents and the listener is not called.
                                if (skuList.size() != 0) {
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mHelper != null) {
                                                if (mHelper.isAsyncInProgress()) {
                                                    mHelper.clearAsyncInProgress();
                                                }
                                                // The true argument asks for SKU details as well as
                                                // purchases, limited to the listed codes; prices
                                                // come from those details.
                                                mHelper.queryInventoryAsync(true, skuList, mQueryFinishedListener);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, such as a RestHandler result that cannot be read, is logged
                        // here, and the running flag is still reset below.
                        Guardzilla.appendLog(e.getMessage());
                    }
                    // Reset once the query is posted, not when it finishes, so another start() may
                    // begin while the inventory query is still pending.
                    mIsRunning = false;
                }
            }).start();
        }
    }

    /**
     * Handles the result of launchPurchaseFlow.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            Guardzilla.appendLog("Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // A failed purchase, including a user cancel, is only logged, and the listener is not
            // notified.
            if (result.isFailure()) {
                Guardzilla.appendLog("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                Guardzilla.appendLog("Error purchasing. Authenticity verification failed.");
                return;
            }

            Guardzilla.appendLog("Purchase successful.");

            mApplication.addReportLog("Cloud Services Trial Purchase","", mApplication.MarketingSourceID);

            // The array this returns is split into the three arrays by the same suffix rules as in
            // start() and replaces them.
            JSONArray tmpSubs = RestHandler.addSubscription(mApplication.signupPrefs.getInt("UserID", 0), purchase.getSku(), purchase.getToken(), "", mApplication.MarketingSourceID);

            // Split monitoring subscriptions out
            JSONArray filteredSubs = new JSONArray();
            JSONArray filteredMaaSSubs = new JSONArray();
            JSONArray filteredSMSSubs = new JSONArray();
            for (int i = 0; i < tmpSubs.length(); i++) {
                try {
                    JSONObject subscription = tmpSubs.getJSONObject(i);
                    if (subscription.getString("prod_code").endsWith("_professional_monitoring")) {
                        filteredMaaSSubs.put(subscription);
                    }
                    else if (subscription.getString("prod_code").endsWith("_unlimited_sms")) {
                        filteredSMSSubs.put(subscription);
                    }
                    else {
                        filteredSubs.put(subscription);
                    }
                }
                catch (JSONException e) {
                    Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                }
            }

            mPurchasedSubscriptions      = filteredSubs;
            mPurchasedMaaSSubscriptions  = filteredMaaSSubs;
            mPurchasedSMSSubscriptions   = filteredSMSSubs;

            // Flags only the first item with the bought code. The list is not locked here, unlike
            // in the inventory callback.
            for (int i = 0; i < mProductList.size(); i++)
            {
                if (mProductList.get(i).ProductCode.equals(purchase.getSku()))
                {
                    mProductList.get(i).Subscribed = true;
                    break;
                }
            }

            if (mListener != null)
            {
                mListener.productUpdateComplete();
            }

            // Consuming the purchase leads to mConsumeFinishedListener, which on success repeats
            // the report, the backend call and the split.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    };

    /**
     * Runs after consumeAsync from the purchase listener.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Guardzilla.appendLog("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // On failure only an error is logged; the state set by the purchase listener stays as
            // it was.
            if (result.isSuccess()) {
                mApplication.addReportLog("Cloud Services Trial Purchase","", mApplication.MarketingSourceID);

                JSONArray tmpSubs = RestHandler.addSubscription(mApplication.signupPrefs.getInt("UserID", 0), purchase.getSku(), purchase.getToken(), "", mApplication.MarketingSourceID);

                // Split monitoring subscriptions out
                JSONArray filteredSubs = new JSONArray();
                JSONArray filteredMaaSSubs = new JSONArray();
                JSONArray filteredSMSSubs = new JSONArray();
                for (int i = 0; i < tmpSubs.length(); i++) {
                    try {
                        JSONObject subscription = tmpSubs.getJSONObject(i);
                        if (subscription.getString("prod_code").endsWith("_professional_monitoring")) {
                            filteredMaaSSubs.put(subscription);
                        }
                        else if (subscription.getString("prod_code").endsWith("_unlimited_sms")) {
                            filteredSMSSubs.put(subscription);
                        }
                        else {
                            filteredSubs.put(subscription);
                        }
                    }
                    catch (JSONException e) {
                        Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                    }
                }
                // Replaces all three arrays, as in the purchase listener.
                mPurchasedSubscriptions      = filteredSubs;
                mPurchasedMaaSSubscriptions  = filteredMaaSSubs;
                mPurchasedSMSSubscriptions   = filteredSMSSubs;


                for (int i = 0; i < mProductList.size(); i++)
                {
                    if (mProductList.get(i).ProductCode.equals(purchase.getSku()))
                    {
                        mProductList.get(i).Subscribed = true;
                        break;
                    }
                }

                if (mListener != null)
                {
                    mListener.productUpdateComplete();
                }
            }
            else {
                Guardzilla.appendLog("Error while consuming: " + result);
            }

            Guardzilla.appendLog("End consumption flow.");
        }
    };

    /**
     * Rebuilds mProductList from the offered products, store details and purchases, and backend
     * purchases. A failed query returns at once, keeping the old list and skipping the listener.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) return;

            // Holding the list's lock while clearing and refilling keeps other code that
            // synchronizes on it from seeing a partial list.
            synchronized (mProductList)
            {
                mProductList.clear();

                // Only key presence matters: it marks product codes the backend already records as
                // purchased.
                Map<String, String> subscriptions = new HashMap<String, String>();
                // If the general array were null, the list would stay empty, yet the listener
                // below would still be called.
                if (mPurchasedSubscriptions != null) {
                    for (int i = 0; i < mPurchasedSubscriptions.length(); i++) {
                        try {
                            JSONObject subscription = mPurchasedSubscriptions.getJSONObject(i);
                            if (subscription.has("prod_code")){
                                subscriptions.put(subscription.getString("prod_code"), "true");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A product is added only when the store returned details for it and start()
                    // stored its info, so the list keeps the backend's order minus those gaps.
                    for (int i = 0; i < mAvailableProducts.length(); i++) {
                        try {
                            final String productCode = mAvailableProducts.getJSONObject(i).getString("code");
                            ProductItem newItem = new ProductItem();
                            SkuDetails description = inventory.getSkuDetails(productCode);

                            if (description != null) {
                                newItem.ProductCode = productCode;
                                newItem.Price = description.getPrice();
                                GZProductInfo productInfo = mProductInformation.get(productCode);
                                if (productInfo != null) {
                                    newItem.Description = productInfo.mDescription;
                                    newItem.Name = productInfo.mName;
                                    newItem.Type = description.getType();
                                    // A store purchase takes precedence over the backend record. A
                                    // cancelled or refunded one deletes the backend record and
                                    // leaves the item unsubscribed. Any other state marks it
                                    // subscribed and, if the backend lacks it, registers it.
                                    if (inventory.hasPurchase(productCode)) {
                                        final Purchase purchase = inventory.getPurchase(productCode);
                                        if ((purchase.getPurchaseState() == CANCELLED) || (purchase.getPurchaseState() == REFUNDED)) {
                                            RestHandler.deleteSubscription(mApplication.signupPrefs.getInt("UserID", 0), purchase.getSku());
                                        } else {
                                            newItem.Subscribed = true;
                                            if (subscriptions.containsKey(productCode) == false) {
                                                // Registration runs on its own thread so the backend
                                                // call does not run inside this callback.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // The decoded payload is only logged and parsed. Any
                                                            // failure there is caught, and addSubscription below
                                                            // still runs.
                                                            String payload = purchase.getDeveloperPayload();
                                                            Guardzilla.appendLog("Encoded Payload: " + payload);
                                                            String decoded = RestHandler.decryptPostData(URLDecoder.decode(payload, "utf-8"));
                                                            Guardzilla.appendLog("Decoded Payload: " + decoded);
                                                            JSONObject payloadJSON = new JSONObject(decoded);
                                                            payloadJSON.getInt("source");
                                                        } catch (Exception e) {
                                                            Guardzilla.appendLog(Arrays.toString(e.getStackTrace()));
                                                        }
                                                        RestHandler.addSubscription(mApplication.signupPrefs.getInt("UserID", 0), purchase.getSku(), purchase.getToken(), "", mApplication.MarketingSourceID);
                                                    }
                                                }).start();
                                            }
                                        }
                                    } else {
                                        // Without a store purchase, the backend record alone marks
                                        // the item subscribed.
                                        if (subscriptions.containsKey(productCode)) {
                                            newItem.Subscribed = true;
                                        }
                                    }
                                    mProductList.add(newItem);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Called even when the list ended up empty.
                if (mListener != null) {
                    mListener.productUpdateComplete();
                }
            }
        }
    };

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Guardzilla.appendLog("Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mQueryFinishedListener);
        } catch (Exception e) {
            Guardzilla.appendLog(e.getMessage());
        }
    }
}
