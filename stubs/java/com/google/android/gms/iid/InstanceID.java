package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the push service's instance id (the push service is not served here). The id and
 * each token are random, made on first use and kept in the app's own SharedPreferences, so they
 * stay the same for the app install until deleteToken removes a token.
 */
public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.stub";
    private static final String KEY_ID = "id";

    private static final Object LOCK = new Object();

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        synchronized (LOCK) {
            return readId();
        }
    }

    private String readId() {
        String id = mPrefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mPrefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        synchronized (LOCK) {
            String key = tokenKey(authorizedEntity, scope);
            String token = mPrefs.getString(key, null);
            if (token == null) {
                token = readId() + ":" + UUID.randomUUID().toString();
                mPrefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        synchronized (LOCK) {
            mPrefs.edit().remove(tokenKey(authorizedEntity, scope)).commit();
        }
    }

    private static String tokenKey(String authorizedEntity, String scope) {
        return "token|" + authorizedEntity + "|" + scope;
    }
}
