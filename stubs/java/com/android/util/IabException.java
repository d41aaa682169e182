package com.android.util;

/**
 * Stand-in for the in-app billing helper's checked exception (the billing service is not served
 * here): thrown when the inventory is asked for before setup or after dispose.
 */
public class IabException extends Exception {

    public IabException(String message) {
        super(message);
    }
}
