package com.android.util;

/**
 * Stand-in for the in-app billing helper's result (the billing service is not served here).
 */
public class IabResult {

    private final boolean mSuccess;

    public IabResult(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
