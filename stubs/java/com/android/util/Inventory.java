package com.android.util;

import java.util.List;

/**
 * Stand-in for the in-app billing helper's inventory (the billing service is not served here).
 * It owns only the purchases it is given (none, unless a test set them in IabHelper) and has no
 * SKU details, since the stand-in has no catalogue.
 */
public class Inventory {

    private final List<Purchase> mPurchases;

    Inventory(List<Purchase> purchases) {
        mPurchases = purchases;
    }

    public Purchase getPurchase(String sku) {
        for (Purchase purchase : mPurchases) {
            if (sku.equals(purchase.getSku())) {
                return purchase;
            }
        }
        return null;
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
