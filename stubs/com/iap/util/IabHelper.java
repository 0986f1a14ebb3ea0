// Stand-in for the in-app billing helper com.iap.util.IabHelper (the Play Store billing service is
// not available here). It answers as a store where this user has paid for nothing: inventories
// list no purchases and a purchase flow ends unpaid, with a failed result through the listener.
// Only a test may record a purchase (recordPurchase, below); the next inventory queries and
// purchase flow then report it, until it is consumed. Every answer arrives later on the main
// thread, as the store's would.
package com.iap.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // purchases are listed as in-app items, the kind launchPurchaseFlow buys
    static final String ITEM_TYPE_INAPP = "inapp";

    static final int PURCHASE_STATE_PURCHASED = 0;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // The store's record of what this user holds, by SKU. Shared by every helper, as the store is.
    private static final Map<String, Purchase> sPurchases = new LinkedHashMap<>();

    /**
     * For tests only: the user has paid for sku (purchaseState 0), or a purchase of it was
     * cancelled (1) or refunded (2).
     */
    public static void recordPurchase(String sku, int purchaseState) {
        synchronized (sPurchases) {
            sPurchases.put(sku, new Purchase(sku, UUID.randomUUID().toString(), null, purchaseState));
        }
    }

    /**
     * For tests only: forget every recorded purchase.
     */
    public static void clearPurchases() {
        synchronized (sPurchases) {
            sPurchases.clear();
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    /**
     * The key is ignored, unlike the real helper, which verifies purchase signatures with it.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * Always reports success, unlike the real helper, which fails when the billing service is
     * unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    public void clearAsyncInProgress() {
        flagEndAsync();
    }

    /**
     * act and requestCode go unused. No store screen opens, and no handleActivityResult is needed,
     * unlike the real helper.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, final String extraData) {
        flagStartAsync("launchPurchaseFlow");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = null;
                synchronized (sPurchases) {
                    Purchase recorded = sPurchases.get(sku);
                    if (recorded != null && recorded.getPurchaseState() == PURCHASE_STATE_PURCHASED) {
                        // the store keeps the payload the app sent with the purchase
                        purchase = new Purchase(sku, recorded.getToken(), extraData, PURCHASE_STATE_PURCHASED);
                        sPurchases.put(sku, purchase);
                    }
                }
                flagEndAsync();
                if (listener != null) {
                    if (purchase != null) {
                        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                    } else {
                        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase of " + sku + " not completed: no payment was made"), null);
                    }
                }
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * The inventory holds every recorded purchase and, when querySkuDetails is set, a listing for
     * each SKU in moreSkus and each purchased SKU.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        flagStartAsync("refresh inventory");
        final List<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<>(moreSkus);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                synchronized (sPurchases) {
                    for (Purchase purchase : sPurchases.values()) {
                        inventory.addPurchase(purchase);
                        if (!skus.contains(purchase.getSku())) {
                            skus.add(purchase.getSku());
                        }
                    }
                }
                if (querySkuDetails) {
                    for (String sku : skus) {
                        inventory.addSkuDetails(new SkuDetails(sku, ITEM_TYPE_INAPP, ""), sku);
                    }
                }
                flagEndAsync();
                if (listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean consumed = false;
                synchronized (sPurchases) {
                    Purchase held = sPurchases.get(purchase.getSku());
                    if (held != null && held.getToken().equals(purchase.getToken())) {
                        sPurchases.remove(purchase.getSku());
                        consumed = true;
                    }
                }
                flagEndAsync();
                if (listener != null) {
                    if (consumed) {
                        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                    } else {
                        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku() + ": not owned"));
                    }
                }
            }
        });
    }

    /**
     * Unlike the real helper, nothing checks that setup has finished, where it throws
     * IllegalStateException.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }
}
