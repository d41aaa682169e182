package com.android.util;

/**
 * Stand-in for the in-app billing helper's purchase (the billing service is not served here).
 * The stand-in never makes one; only a test builds one, to hand to IabHelper.ownedPurchasesForTests.
 * A purchase state of 0 means purchased.
 */
public class Purchase {

    private final String mSku;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String sku, int purchaseState, String developerPayload, String originalJson, String signature) {
        mSku = sku;
        mPurchaseState = purchaseState;
        mDeveloperPayload = developerPayload;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
