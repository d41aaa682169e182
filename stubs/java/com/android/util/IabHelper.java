package com.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the in-app billing helper (the billing service is not served here). It always
 * answers unpaid: setup succeeds, the inventory owns nothing and has no SKU details, and a
 * purchase flow finishes at once as not made. No purchase activity is started, so no activity
 * result is ever its own.
 *
 * The one exception is for tests alone: a test may put purchases in ownedPurchasesForTests, and
 * the inventory then owns them. Nothing in the app or in these stand-ins sets it.
 */
public class IabHelper {

    /** Purchases the inventory owns; empty unless a test sets it. */
    public static volatile List<Purchase> ownedPurchasesForTests = Collections.emptyList();

    private boolean mSetupDone;
    private boolean mDisposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(true));
        }
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        if (!mSetupDone || mDisposed) {
            throw new IabException("Billing is not set up");
        }
        return new Inventory(new ArrayList<>(ownedPurchasesForTests));
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(false), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
    }
}
