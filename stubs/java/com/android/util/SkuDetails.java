package com.android.util;

/**
 * Stand-in for the in-app billing helper's SKU details (the billing service is not served here).
 * The stand-in inventory has no catalogue and never gives one out.
 */
public class SkuDetails {

    private final String mDescription;
    private final String mPrice;

    SkuDetails(String description, String price) {
        mDescription = description;
        mPrice = price;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }
}
