// Stand-in for the in-app billing helper's com.iap.util.Purchase: one purchase the store holds
// for this user (state 0 purchased, 1 cancelled, 2 refunded).
package com.iap.util;

public class Purchase {
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;
    private final int mPurchaseState;

    Purchase(String sku, String token, String developerPayload, int purchaseState) {
        mSku = sku;
        mToken = token;
        mDeveloperPayload = developerPayload;
        mPurchaseState = purchaseState;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    @Override
    public String toString() {
        return "Purchase(sku:" + mSku + ", state:" + mPurchaseState + ", token:" + mToken + ")";
    }
}
