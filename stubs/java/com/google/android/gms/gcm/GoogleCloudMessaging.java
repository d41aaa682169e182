package com.google.android.gms.gcm;

/**
 * Stand-in for the push service's client class (the push service is not served here): only the
 * token scope that the app asks InstanceID for.
 */
public final class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
