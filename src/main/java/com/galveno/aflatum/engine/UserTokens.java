/*
 * Holds a user id and token pair, plus a flag telling whether two-factor authentication is still
 * required.
 */
package com.galveno.aflatum.engine;

public class UserTokens {
    public String token;
    public int userId;
    public boolean isNeedTwoFactAuth;

    public UserTokens() {}

    public UserTokens(int userId, String token) {
        this.userId = userId;
        this.token = token;
    }
}
