package com.yandex.metrica;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's client (the analytics service is not served here). It
 * sends nothing: events are only written to the debug log.
 */
public final class YandexMetrica {

    private static final String TAG = "Metrica";

    private YandexMetrica() {
    }

    public static void initialize(Context context, String apiKey) {
    }

    public static void setSessionTimeout(int sessionTimeoutSeconds) {
    }

    public static void reportEvent(String eventName) {
        Log.d(TAG, "event: " + eventName);
    }
}
