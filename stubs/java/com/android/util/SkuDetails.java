package com.android.util;

/**
 * Stand-in for the in-app billing helper's SKU details (the billing service is not served here).
 * The stand-in inventory has no catalogue and never gives one out, so nothing here has details.
 */
public class SkuDetails {

    public String getDescription() {
        return null;
    }

    public String getPrice() {
        return null;
    }
}
