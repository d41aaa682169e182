/*
 * Checked exception type for billing errors, with no extra fields.
 */
package com.galveno.aflatum.engine;

public class BillingException extends Exception {
    private static final long serialVersionUID = 100L;
}
