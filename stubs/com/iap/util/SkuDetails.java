// Stand-in for the in-app billing helper's com.iap.util.SkuDetails: the store's listing of one
// product. The stand-in store has no price list, so the price is empty.
package com.iap.util;

public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mPrice;

    SkuDetails(String sku, String type, String price) {
        mSku = sku;
        mType = type;
        mPrice = price;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }
}
